/*
 * Renders a telecom shop cart inside a fragment. Each cart item becomes one inflated row in
 * llItems, chosen by whether it holds a new 4G mobile broadband plan, a new 5G home broadband
 * plan, a device with a plan, a device alone or a plan alone, and each row gets names, upfront and
 * monthly prices, info and error panels, insurance and contract-summary links. loadData is the
 * single drawing entry point; onInitialize, refreshIfNeeded, onRefreshNeeded and update all call
 * it, and it rebuilds every row at once before posting the page banners, promo-code strip and
 * pay-later note 300 ms later. The cart field is shared by the row builders and by the click
 * listeners, which read it later to open promo-code, insurance, promo and contract sheets and to
 * pass cart ids to ActivityEoaCart. A strip of cross-sell device cards is filled below the items,
 * and a scroll listener asks the activity to hide its cross-sell hint once the user nears the
 * bottom.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.fragment;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogOtherNumbers;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceConfiguration;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaCart;
import com.selnenia.vivabahrain.feature.eshoponapp.crosssell.ActivityEoaCrossSellDeviceConfig;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.element.BottomSheetDialogInsurance;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeviceInsurance;
import com.selnenia.vivabahrain.feature.home5gbb.element.BottomSheetPromoCashback;
import com.selnenia.vivabahrain.feature.home5gbb.element.BottomSheetPromos;
import com.selnenia.vivabahrain.feature.promocodes.element.BottomSheetDialogApc;
import com.selnenia.vivabahrain.feature.tra.contracts.element.SheetContractDetails;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Shows the items of the eShop cart order.
 */
public class FragmentEoaCartOrder extends FragmentBase {

    /**
     * Cart being drawn; set by the one-argument constructor or by update(). loadData returns early
     * while it is null, and the listeners read this field rather than a parameter, so after
     * update() they work on the newest cart.
     */
    private ParseProvider.EoaCart cart = null;
    /**
     * Container that receives one inflated row per cart item. showCartItems empties it before
     * every pass, so each load rebuilds all rows from the cart rather than patching old ones.
     */
    private LinearLayout llItems;
    /**
     * Pay-later banner. It is kept in a field because showCartItemPayLaterMessage fills it from a
     * delayed post, and loadData hides it at once when the cart has no 36-month contracts.
     */
    private View viewCartPayLater;
    /**
     * Scroll container of the page, used by the scroll listener and by the animated scrollToTop
     * and scrollToBottom.
     */
    private NestedScrollView nsvContent;

    /**
     * Starts true. The scroll listener sets it false once a downward scroll passes the bottom
     * threshold, and sets it back to true only when the user scrolls up to a position of 300 px or
     * less; only the listener reads it.
     */
    private boolean scrollingUp = true;
    /**
     * Section holding the cross-sell cards. Its measured height sets how close to the bottom the
     * listener hides the hint, and its bottom edge is the target of scrollToBottom.
     */
    private View viewCrossSell;

    /**
     * Cart items whose special add-on price has already been added to mrcAmount.
     */
    private final Set<ParseProvider.EoaCartItem> itemsWithAddonApplied = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Leaves cart null, so nothing is drawn until update() passes a cart.
     */
    public FragmentEoaCartOrder() {

    }

    /**
     * Keeps the cart; it is drawn when onInitialize calls loadData.
     */
    public FragmentEoaCartOrder(ParseProvider.EoaCart cart) {
        this.cart = cart;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // llItems must be found before loadData, because showCartItems adds rows to it. The next
        // line turns off parent-hierarchy animation on llContent's LayoutTransition, so rows
        // appearing or vanishing animate inside llContent without also animating its parents'
        // bounds.
        loadComponents();
        ((ViewGroup) v.findViewById(R.id.llContent)).getLayoutTransition().setAnimateParentHierarchy(false);

        // reset
        v.findViewById(R.id.viewCartReminder).setVisibility(View.GONE);
        v.findViewById(R.id.viewCartError).setVisibility(View.GONE);
        v.findViewById(R.id.viewCartCprExpired).setVisibility(View.GONE);
        v.findViewById(R.id.viewCartApc).setVisibility(View.GONE);
        v.findViewById(R.id.viewCartApcApplied).setVisibility(View.GONE);
        // Cached here so the delayed pay-later post and the no-36-month branch of loadData can
        // reach it without a new lookup.
        viewCartPayLater = v.findViewById(R.id.viewCartPayLater);
        viewCartPayLater.setVisibility(View.GONE);
        viewCrossSell = v.findViewById(R.id.viewCrossSell);
        nsvContent = v.findViewById(R.id.nsvContent);
        // Attached once; the listener reads viewCrossSell, so that field is assigned on the line
        // before.
        nsvContent.setOnScrollChangeListener(scrollChangeListener);

        v.findViewById(R.id.clBackToTop).setOnClickListener(clickListenerBackToTop);
        // Draws the constructor cart; if none was given, loadData returns and the page stays blank
        // until update() is called.
        loadData(cart);
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_eoa_cart_order;
    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    /**
     * Redraws from the current cart and reports true on every call, whether or not a cart is set.
     */
    @Override
    public boolean refreshIfNeeded(boolean userRequest) {
        loadData(cart);
        return true;
    }

    @Override
    protected void onRefreshNeeded() {
        loadData(cart);
    }

    /**
     * Three cases: a first argument that is an EoaCart replaces the cart and redraws; a null array
     * clears the rows and hides the sub-header; an empty array or any other first argument does
     * nothing. A call with no arguments passes an empty array, not null, so it falls into the last
     * case.
     */
    @Override
    public void update(Object... data) {
        if (data != null && data.length > 0) {
            if (data[0] instanceof ParseProvider.EoaCart) {
                cart = (ParseProvider.EoaCart) data[0];
                loadData(cart);
            }
        } else if (data == null) {
            llItems.removeAllViews();
            v.findViewById(R.id.txtSubHeader).setVisibility(View.GONE);
        }
    }

    private void loadComponents() {
        llItems = v.findViewById(R.id.llItems);
    }

    /**
     * Draws rows first, then hides every page banner, then posts each banner to show after 300 ms.
     * The posted lambdas capture the cart parameter, not the field, so they show the banners of
     * the cart this call drew.
     */
    private void loadData(final ParseProvider.EoaCart cart) {
        if (isLayoutInflaterInvalid())
            return;

        if (getContext() == null || cart == null)
            return;

        showCartItems(cart);
        v.findViewById(R.id.viewCartGlobalNotification).setVisibility(View.GONE);
        v.findViewById(R.id.viewCartApc).setVisibility(View.GONE);
        v.findViewById(R.id.viewCartApcApplied).setVisibility(View.GONE);
        v.findViewById(R.id.viewCartReminder).setVisibility(View.GONE);
        v.findViewById(R.id.viewCartError).setVisibility(View.GONE);
        v.findViewById(R.id.viewCartCprExpired).setVisibility(View.GONE);

        // Global info type 0 shows the error banner, type 2 shows the expired-CPR banner, and any
        // other value shows the reminder. The size check runs when the post fires, so nothing
        // shows for a cart without items.
        if (cart.globalInfo != null) {
            handler.postDelayed(() -> {
                if (cart.cartItems.size() > 0) {
                    if (cart.globalInfo.type == 0)
                        showCartError(cart.globalInfo.icon, cart.globalInfo.title, cart.globalInfo.message);
                    else if (cart.globalInfo.type == 2)
                        showCprExpired(cart.globalInfo.icon, cart.globalInfo.message);
                    else showCartMessage(cart.globalInfo.icon, cart.globalInfo.title, cart.globalInfo.message);
                }
            }, 300L);
        }

        // Shown for any cart that carries it, with no check on item count.
        if (cart.topGlobalInfo != null) {
            handler.postDelayed(() -> {
                showTopNotification(cart.topGlobalInfo.icon, cart.topGlobalInfo.title, cart.topGlobalInfo.message);
            }, 300L);
        }

        // The amount is read from the cart now but formatted when the post runs.
        if (cart.has36mContracts) {
            handler.postDelayed(() -> {
                showCartItemPayLaterMessage(cart.payLaterAmount);
            }, 300L);
        } else viewCartPayLater.setVisibility(View.GONE);

        // Only a non-empty cart shows a promo-code strip. Whether a code is set is read here, not
        // when the post runs, so a code applied within those 300 ms shows the entry strip until
        // the next load.
        if (!cart.isEmpty()) {
            // check APC
            if (EoaDataHandler.getInstance().getPromoCode() == null) {
                // no promo code
                handler.postDelayed(() -> {
                    showCartApc(false);
                }, 300L);
            } else {
                // with code!
                handler.postDelayed(() -> {
                    showCartApc(true);
                }, 300L);
            }
        }

        // Hidden first, so a host that is not ActivityEoaCart never shows the section.
        viewCrossSell.setVisibility(View.GONE);
        if (getActivity() instanceof ActivityEoaCart) {
            if (cart.crossSellDevices.size() > 0) {
                ((ActivityEoaCart) getActivity()).showCrossSellLike();
                viewCrossSell.setVisibility(View.VISIBLE);
                // Cards are rebuilt on each load; devices with no retail configuration and no
                // installment price give null and are skipped.
                LinearLayout llDevices = viewCrossSell.findViewById(R.id.llDevices);
                llDevices.removeAllViews();
                for (Device device : cart.crossSellDevices) {
                    View view = getCrossSellDeviceView(device, cart.crossSellDevicesHaveTag);
                    if (view != null) {
                        llDevices.addView(view);
                        // The card was inflated without a parent, so it has no layout params until
                        // addView gives it default LinearLayout params; only then can the width be
                        // set to the fixed card width.
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.width = (int) getResources().getDimension(R.dimen.cross_sell_device_width);
                        view.setLayoutParams(layoutParams);
                    }
                }
            } else ((ActivityEoaCart) getActivity()).hideCrossSellLike(true);
        }

    }

    /**
     * Builds one cross-sell card, or returns null when the device has neither a minimum-price
     * configuration nor a minimum installment price. Each price block shows only when its value
     * exists, so a card can show the full price, the installment price or both.
     */
    private View getCrossSellDeviceView(Device device, boolean containsTag) {
        if (isLayoutInflaterInvalid())
            return null;

        DeviceConfiguration configuration = device.getMinRetailPriceConfiguration();
        BigDecimal minInstallmentPrice = device.getMinInstallmentsPrice();

        if (configuration == null && minInstallmentPrice == null)
            return null;

        View card = getLayoutInflater().inflate(R.layout.view_cross_sell_device, null);

        TextView tag = card.findViewById(R.id.txtDeviceTag);
        View priceCl = card.findViewById(R.id.clFullPrice);
        View contractualPriceCl = card.findViewById(R.id.clContractualPrice);

        priceCl.setVisibility(View.GONE);
        contractualPriceCl.setVisibility(View.GONE);

        // When other devices in the strip carry tags, INVISIBLE keeps the tag's space, so untagged
        // cards reserve the same top area as tagged ones; otherwise the tag takes no space.
        tag.setVisibility(containsTag ? View.INVISIBLE : View.GONE);
        if (device.getTag() != null) {
            tag.setVisibility(View.VISIBLE);
            tag.setText(device.getTag());
            // Color.parseColor throws on a string it cannot read, so any device with a tag needs a
            // valid color string.
            tag.getBackground().setColorFilter(Color.parseColor(device.getTagColor()), PorterDuff.Mode.SRC_ATOP);
        }

        ((TextView) card.findViewById(R.id.txtDeviceBrand)).setText(device.getManufacturer());
        ((TextView) card.findViewById(R.id.txtDeviceName)).setText(device.getName());

        ImageView ivDevice = card.findViewById(R.id.ivDevice);
        // Clears the old bitmap first, so the view stays blank until Picasso delivers the device
        // image.
        ivDevice.setImageBitmap(null);
        Picasso.get().load(device.getMainImage()).into(ivDevice);

        // The full price shown is retail price plus its VAT, for example 100 + 10 = 110, passed to
        // formatBigDecimal with 2 decimals.
        if (configuration != null) {
            priceCl.setVisibility(View.VISIBLE);

            ((TextView) card.findViewById(R.id.txtDevicePriceValue)).setText(Environment.formatBigDecimal(configuration.getRetailPrice().add(configuration.getRetailPriceVat()), 2).toPlainString());

            // INVISIBLE rather than GONE keeps the line's space, so the layout stays the same with
            // or without an original price.
            card.findViewById(R.id.txtDeviceOriginalPrice).setVisibility(View.INVISIBLE);
            if (configuration.getOriginalRetailPrice() != null) {
                String currency = getString(R.string.eoa_devices_currency) + " ";
                card.findViewById(R.id.txtDeviceOriginalPrice).setVisibility(View.VISIBLE);
                // The struck-through price is what Environment.getAmountWithVat returns for the
                // original retail price, with the currency text in front.
                String originalPrice = Environment.formatBigDecimal(Environment.getAmountWithVat(configuration.getOriginalRetailPrice()), 2).toPlainString();
                SpannableString contentOriginal = new SpannableString(currency + originalPrice);
                contentOriginal.setSpan(new StrikethroughSpan(), 0, contentOriginal.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) card.findViewById(R.id.txtDeviceOriginalPrice)).setText(contentOriginal);
            }

        }

        // The installment price is shown as given, with no VAT added here.
        if (minInstallmentPrice != null) {
            contractualPriceCl.setVisibility(View.VISIBLE);
            ((TextView) contractualPriceCl.findViewById(R.id.txtDeviceContractualPriceValue)).setText(Environment.formatBigDecimal(minInstallmentPrice, 2).toPlainString());
        }

        // The device rides on the clickable view's tag, so one shared listener serves every card
        // and reads the device back on click.
        card.findViewById(R.id.clDeviceContent).setTag(device);
        card.findViewById(R.id.clDeviceContent).setOnClickListener(clickListenerCrossSellDevice);

        return card;
    }

    /**
     * Sets the item count header, then either shows the empty-cart view or adds one row per item.
     * The order of checks decides the row type: a new 4G mobile broadband plan or a new 5G home
     * broadband plan wins over any device in the same item, then device with plan, then device,
     * then plan. An item with neither plan nor equipment draws no row.
     */
    private void showCartItems(ParseProvider.EoaCart cart) {
        llItems.removeAllViews();

        String title = "";
        if (cart.cartItems.size() == 1)
            title = String.format(getString(R.string.ekyc3_cart_one_item), cart.cartItems.size());
        else title = String.format(getString(R.string.ekyc3_cart_multiple_items), cart.cartItems.size());
        v.findViewById(R.id.txtSubHeader).setVisibility(View.VISIBLE);
        ((TextView) v.findViewById(R.id.txtSubHeader)).setText(title);

        if (cart.isEmpty()) {
            showEmptyCart();
        } else {
            v.findViewById(R.id.viewCartEmpty).setVisibility(View.GONE);
            // Resets the activity's contract flag before the loop; the row builders call
            // needsContractsAccept again for each row that shows a contract-summary link.
            if (getActivity() instanceof ActivityEoaCart)
                ((ActivityEoaCart) getActivity()).noNeedForContractsAccept();

            for (ParseProvider.EoaCartItem cartItem : cart.cartItems) {
                // The fragment can lose its context between rows; the loop then stops, leaving the
                // rows added so far.
                if (getContext() == null)
                    return;

                if (cartItem.plan != null && cartItem.plan.is4GMbb() && cartItem.plan.isExisting != 1) {
                    showMbbDeviceItem(cartItem);
                } else if (cartItem.plan != null && cartItem.plan.is5GHbb() && cartItem.plan.isExisting != 1) {
                    showHbbDeviceItem(cartItem);
                } else if (cartItem.plan != null && cartItem.equipment != null) {
                    showDeviceAndPlanItem(cartItem);
                } else if (cartItem.equipment != null) {
                    showDeviceItem(cartItem);
                } else if (cartItem.plan != null) {
                    showPlanItem(cartItem);
                }
            }
        }
    }

    /**
     * Fills the device half of a row. The boolean picks the layout: true shows the installment
     * form with contract, upfront and monthly values; false shows the full-price form.
     * showDeviceAndPlanItem passes true and showDeviceItem passes false.
     */
    private View getDeviceView(ParseProvider.EoaCartItem cartItem, View view, boolean hbb) {
        view.findViewById(R.id.viewStcProtect).setVisibility(View.GONE);
        view.findViewById(R.id.viewCartItemBonus).setVisibility(View.GONE);

        OnSingleClickListener clickListener = null;
        if (getActivity() != null && getActivity() instanceof ActivityEoaCart) {
            clickListener = ((ActivityEoaCart) getActivity()).clickListenerRemoveCartItem;
        }

        // The remove icon carries the cart item as its tag, and the activity's remove listener
        // reads it on click; a host that is not ActivityEoaCart leaves the listener null.
        view.findViewById(R.id.ivRemoveItem).setTag(cartItem);
        view.findViewById(R.id.ivRemoveItem).setOnClickListener(clickListener);

        ((TextView) view.findViewById(R.id.txtDeviceName)).setText(String.format("%s %s", cartItem.equipment.ocManufacturer, cartItem.equipment.ocProductName));

        // Builds the sub-line from storage and color: both joined by a space, for example "256GB
        // Blue", either one alone, or empty text when neither is set.
        if (cartItem.equipment.selectedStorageName != null && cartItem.equipment.selectedColorName != null)
            ((TextView) view.findViewById(R.id.txtDescription)).setText(String.format("%s %s", cartItem.equipment.selectedStorageName, cartItem.equipment.selectedColorName));
        else if (cartItem.equipment.selectedStorageName != null)
            ((TextView) view.findViewById(R.id.txtDescription)).setText(String.format("%s", cartItem.equipment.selectedStorageName));
        else if (cartItem.equipment.selectedColorName != null)
            ((TextView) view.findViewById(R.id.txtDescription)).setText(String.format("%s", cartItem.equipment.selectedColorName));
        else ((TextView) view.findViewById(R.id.txtDescription)).setText("");

        // Hides the generic item icon and shows the device image view in its place.
        view.findViewById(R.id.ivCartItem).setVisibility(View.INVISIBLE);
        ImageView ivCartDevice = view.findViewById(R.id.ivCartDevice);
        ivCartDevice.setVisibility(View.VISIBLE);

        // Tries the in-memory image cache first. On a miss the image is fetched with a callback,
        // and the bitmap is posted through handler before it touches the view.
        if (cartItem.equipment.image != null && cartItem.equipment.image.length() > 0) {
            final Bitmap bmp = DataAccess.getInstance().getImageFromMemory(cartItem.equipment.productId, cartItem.equipment.image, null, ImageCacheProvider.IMAGETYPE.NORMAL);
            if (bmp != null) {
                ivCartDevice.setImageBitmap(bmp);
            } else {
                DataAccess.getInstance().getImage(cartItem.equipment.productId, cartItem.equipment.image, null, true, ImageCacheProvider.IMAGETYPE.NORMAL, bitmap -> handler.post(() -> ivCartDevice.setImageBitmap(bitmap)));
            }
        }

        if (!hbb) {
            ((TextView) view.findViewById(R.id.txtDeviceType)).setText(R.string.eoa_cart_item_fullprice);

            view.findViewById(R.id.viewSeperator).setVisibility(View.GONE);
            view.findViewById(R.id.ivCal).setVisibility(View.GONE);
            view.findViewById(R.id.txtContract).setVisibility(View.GONE);
            view.findViewById(R.id.txtMonthlyPeriod).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.txtMonthly)).setText(R.string.ekyc3_cart_retailprice);


            // Full price = device upfront + expected upfront − discount, for example 300 + 20 − 50
            // = 270.
            BigDecimal fullPrice = cartItem.equipment.upfrontAmount.add(cartItem.pricing.expectedPrices.upfront).subtract(cartItem.pricing.expectedPrices.discount);

            // With a discount, the price before it (300 + 20 = 320) is shown struck through above
            // the final price.
            if (cartItem.pricing.expectedPrices.discount.doubleValue() > 0) {
                BigDecimal fullPricePriorDiscount = cartItem.equipment.upfrontAmount.add(cartItem.pricing.expectedPrices.upfront);
                SpannableString content = new SpannableString("BD " + Environment.formatBigDecimal(fullPricePriorDiscount, 2).toPlainString());
                content.setSpan(new StrikethroughSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView txtFullOriginalPriceValue = view.findViewById(R.id.txtFullOriginalPriceValue);
                txtFullOriginalPriceValue.setText(content);
                txtFullOriginalPriceValue.setVisibility(View.VISIBLE);
            }


            // When the VAT breakdown has an entry for this equipment's cart id, that VAT is added,
            // for example 270 + 13.5 = 283.5; without an entry the price is shown without VAT.
            BigDecimal fullPriceD = BigDecimal.valueOf(fullPrice.doubleValue());

            if (cartItem.pricing.mapVatBreakDown.containsKey(cartItem.equipment.cartId))
                fullPriceD = fullPrice.add(cartItem.pricing.mapVatBreakDown.get(cartItem.equipment.cartId));

            ((TextView) view.findViewById(R.id.txtFullPriceValue)).setText(Environment.formatBigDecimal(fullPriceD, 2).toPlainString());
            ((TextView) view.findViewById(R.id.txtFullPriceVat)).setText(R.string.eoa_vat_inclusive_small);


            // The installment block, upfront value and separator are hidden, because the
            // full-price form shows only the single price above.
            view.findViewById(R.id.clPrice).setVisibility(View.GONE);
            view.findViewById(R.id.llSeperator).setVisibility(View.GONE);
            view.findViewById(R.id.txtUpfrontValue).setVisibility(View.GONE);
            view.findViewById(R.id.txtUpfront).setVisibility(View.GONE);

            // Widens the monthly label and value to the full width of clPrice through a cloned
            // ConstraintSet.
            ConstraintLayout clPrice = view.findViewById(R.id.clPrice);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(clPrice);

            constraintSet.constrainPercentWidth(R.id.txtMonthly, 1f);
            constraintSet.constrainPercentWidth(R.id.clMonthlyValue, 1f);
            constraintSet.applyTo(clPrice);
        } else {
            // Installment form: the full-price block is hidden, and the contract length, upfront
            // and monthly values are filled from the equipment.
            view.findViewById(R.id.viewSeperatorItem).setVisibility(View.GONE);
            view.findViewById(R.id.clFullPrice).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.txtDeviceType)).setText(R.string.ekyc3_cart_deviceinstallment);

            String text = String.format(getString(R.string.eoa_hbb_cart_item_plan_contract), cartItem.equipment.contractDuration);
            ((TextView) view.findViewById(R.id.txtContract)).setText(text);

            // Upfront = device upfront + equipment breakdown, for example 25 + 5 = 30; a sum of 0
            // shows "-" instead of a price.
            BigDecimal upfront = cartItem.equipment.upfrontAmount.add(cartItem.pricing.breakDownEquipment);
            text = (upfront.doubleValue() == 0) ? "-" : String.format(getString(R.string.ekyc3_cart_upfrontvalue), Environment.formatBigDecimal(upfront, 2).toPlainString());
            ((TextView) view.findViewById(R.id.txtUpfrontValue)).setText(text);

            ((TextView) view.findViewById(R.id.txtMonthlyValue)).setText(Environment.formatBigDecimal(cartItem.equipment.mrcAmount, 2).toPlainString());
        }

        // Shows the equipment's info line when it has one.
        showCartItemMessageIfExists(view, cartItem.equipment.infoText, cartItem.equipment.infoDetails);

        // Early termination of an existing device contract is shown only when the plan carries
        // both the terminated device and its termination data. The remaining amount has trailing
        // zeros stripped, then is passed to formatBigDecimal with 3 decimals.
        if (cartItem.plan != null && cartItem.plan.associatedDeviceTermination != null && cartItem.plan.associatedDevice != null) {
            View viewEt = view.findViewById(R.id.viewEt);
            viewEt.setVisibility(View.VISIBLE);
            ((TextView) viewEt.findViewById(R.id.txtDeviceName)).setText(cartItem.plan.associatedDevice.getProductDescription());
            viewEt.findViewById(R.id.txtDescription).setVisibility(View.GONE);
            ((TextView) viewEt.findViewById(R.id.txtContract)).setText(String.format(getString(R.string.ekyc2_ordersummary_contractduration), String.valueOf(cartItem.plan.associatedDevice.getContractDuration())));
            String txt = Environment.formatBigDecimal(cartItem.plan.associatedDeviceTermination.getTotalRemainingAmount().stripTrailingZeros(), 3).toPlainString();
            ((TextView) viewEt.findViewById(R.id.txtFullPriceValue)).setText(txt);
        }

        // An existing plan that is neither migrated nor upgraded keeps its contract, so its
        // summary link is shown from the device half and the activity is told that contracts need
        // acceptance.
        if (cartItem.plan != null && cartItem.plan.isExisting == 1 && !cartItem.plan.isMigrated() && !cartItem.plan.isUpgraded()) {
            view.findViewById(R.id.txtViewContractSummary).setVisibility(View.VISIBLE);
            view.findViewById(R.id.txtViewContractSummary).setTag(cartItem);
            view.findViewById(R.id.txtViewContractSummary).setOnClickListener(clickListenerContractSummary);

            if (getActivity() instanceof ActivityEoaCart)
                ((ActivityEoaCart) getActivity()).needsContractsAccept();
        }

        return view;
    }

    /**
     * Fills a plan half or a whole plan row. When the boolean is true the remove icon is hidden;
     * the device-and-plan row passes true, so the pair keeps only the device half's remove icon.
     */
    private View getPlanView(ParseProvider.EoaCartItem cartItem, View view, boolean addRemoveButton) {
        if (addRemoveButton)
            view.findViewById(R.id.ivRemoveItem).setVisibility(View.GONE);

        view.findViewById(R.id.viewStcProtect).setVisibility(View.GONE);
        view.findViewById(R.id.viewCartItemBonus).setVisibility(View.GONE);
        view.findViewById(R.id.viewSeperator).setVisibility(View.GONE);
        view.findViewById(R.id.clFullPrice).setVisibility(View.GONE);

        OnSingleClickListener clickListener = null;
        if (getActivity() != null && getActivity() instanceof ActivityEoaCart) {
            clickListener = ((ActivityEoaCart) getActivity()).clickListenerRemoveCartItem;
        }

        view.findViewById(R.id.ivRemoveItem).setTag(cartItem);
        view.findViewById(R.id.ivRemoveItem).setOnClickListener(clickListener);

        // Contract line and calendar icon are hidden first; only a new plan with a contract
        // duration shows them again.
        view.findViewById(R.id.txtContract).setVisibility(View.GONE);
        view.findViewById(R.id.ivCal).setVisibility(View.GONE);
        if (cartItem.plan.isExisting != 1 && cartItem.plan.planContractDuration != null) {
            // A format failure is ignored, leaving the contract line hidden.
            try {
                String text = String.format(getString(R.string.eoa_hbb_cart_item_plan_contract), cartItem.plan.planContractDuration);
                ((TextView) view.findViewById(R.id.txtContract)).setText(text);
                view.findViewById(R.id.txtContract).setVisibility(View.VISIBLE);
            } catch (Exception exception) {
            }
        }

        // The type label depends on the plan: existing and migrated, existing and upgraded, other
        // existing plans, or new. The migrated and upgraded helpers set their label only when the
        // plan has no error.
        if (cartItem.plan.isExisting == 1) {
            if (cartItem.plan.isMigrated())
                showMigratedCartItemMessage(view, cartItem);
            else if (cartItem.plan.isUpgraded())
                showUpgradedCartItemMessage(view, cartItem);
            else {
                showCartItemMessageIfExists(view, cartItem.plan.infoText, cartItem.plan.infoDetails);
                ((TextView) view.findViewById(R.id.txtDeviceType)).setText(R.string.eoa_cart_existingplan);
            }
        } else {
            showCartItemMessageIfExists(view, cartItem.plan.infoText, cartItem.plan.infoDetails);
            ((TextView) view.findViewById(R.id.txtDeviceType)).setText(R.string.ekyc3_cart_newplan);
        }

        ((TextView) view.findViewById(R.id.txtDeviceName)).setText(cartItem.plan.planName);

        // eSIM plans prefix the number with the eSIM label; simType is compared ignoring case.
        if (cartItem.plan.simType != null && cartItem.plan.simType.equalsIgnoreCase("esim"))
            ((TextView) view.findViewById(R.id.txtDescription))
                    .setText(getString(R.string.eoa_cart_esim)
                            + " - " + Environment.removeCodeFromMsisdn(cartItem.plan.planSelectedNumber));
        else ((TextView) view.findViewById(R.id.txtDescription)).setText(Environment.removeCodeFromMsisdn(cartItem.plan.planSelectedNumber));

        // A number category shows a badge whose icon and background color come from the host
        // activity by category id. Both calls cast the activity to ActivityEoaCart, so a
        // categorised number needs that host. Tapping the badge shows a fixed explanation dialog.
        if (cartItem.plan.planNumberCategory != null) {
            View clVanityContainer = view.findViewById(R.id.clVanityContainer);
            clVanityContainer.setVisibility(View.VISIBLE);
            ((ImageView) clVanityContainer.findViewById(R.id.ivVanity)).setImageResource(((ActivityEoaCart) getActivity()).getVanityIconSelected(cartItem.plan.planNumberCategoryId));
            ((TextView) clVanityContainer.findViewById(R.id.txtVanity)).setText(cartItem.plan.planNumberCategory);
            clVanityContainer.findViewById(R.id.clVanity).getBackground().setColorFilter(getResources().getColor(((ActivityEoaCart) getActivity()).getVanityBgSelected(cartItem.plan.planNumberCategoryId)), PorterDuff.Mode.SRC_ATOP);

            clVanityContainer.setOnClickListener(clickedView -> displayStcDialog(
                    getString(R.string.ekyc2_numbers_number_vanity_dialog_title),
                    getString(R.string.ekyc2_numbers_number_vanity_dialog_message),
                    R.string.continue_btn));
        }

        // Upfront = plan breakdown − discount when the discount is positive, for example 10 − 4 =
        // 6; a result of 0 shows "-".
        BigDecimal upfrontBigDecimal = cartItem.pricing.breakDownPlan.subtract(cartItem.plan.discount.doubleValue() > 0 ? cartItem.plan.discount : BigDecimal.ZERO);
        String text = (upfrontBigDecimal.doubleValue() == 0) ? "-" : String.format(getString(R.string.ekyc3_cart_upfrontvalue), Environment.formatBigDecimal(upfrontBigDecimal, 2).toPlainString());
        ((TextView) view.findViewById(R.id.txtUpfrontValue)).setText(text);

        // With a discount, the undiscounted plan breakdown (10 in that example) is shown struck
        // through above the discounted value.
        if (cartItem.plan.discount.doubleValue() > 0) {
            BigDecimal originalBigDecimal = cartItem.pricing.breakDownPlan;
            String display = String.format(getString(R.string.ekyc3_cart_upfrontvalue), Environment.formatBigDecimal(originalBigDecimal, 2).toPlainString());
            SpannableString content = new SpannableString(display);
            content.setSpan(new StrikethroughSpan(), 0, content.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) view.findViewById(R.id.txtUpfrontOriginalValue)).setText(content);
            view.findViewById(R.id.txtUpfrontOriginalValue).setVisibility(View.VISIBLE);
        }

        // Prepaid plans show "-" for the monthly charge; any other service type shows the plan MRC
        // with VAT added by Environment.getAmountWithVat.
        if (cartItem.plan.serviceType.equalsIgnoreCase("prepaid")) {
            ((TextView) view.findViewById(R.id.txtMonthlyValue)).setText("-");
        } else {
            BigDecimal mrc = Environment.getAmountWithVat(cartItem.plan.planMrc);
            ((TextView) view.findViewById(R.id.txtMonthlyValue)).setText(Environment.formatBigDecimal(mrc, 2).toPlainString());
        }

        // A contract summary applies only to postpaid plans that are existing, have a contract
        // duration, or have a number category other than bronze_numbers. For example, a postpaid
        // new plan with no duration and category gold_numbers gets the link, while the same plan
        // in bronze_numbers does not.
        boolean showContract =
                (cartItem.plan.serviceType != null
                        && cartItem.plan.serviceType.equalsIgnoreCase("postpaid")
                        && (cartItem.plan.isExisting == 1
                        || (cartItem.plan.planContractDuration != null && cartItem.plan.planContractDuration.length() > 0)
                        || (cartItem.plan.planNumberCategoryId != null
                        && !cartItem.plan.planNumberCategoryId.equalsIgnoreCase("bronze_numbers"))));

        // status is true when both plan and device selected in cart item
        boolean mixedContract = (cartItem.plan != null && cartItem.equipment != null);

        // Showing the link also tags it with the cart item for the summary sheet and tells the
        // activity that contracts must be accepted.
        if (showContract || mixedContract) {
            view.findViewById(R.id.txtViewContractSummary).setVisibility(View.VISIBLE);
            view.findViewById(R.id.txtViewContractSummary).setTag(cartItem);
            view.findViewById(R.id.txtViewContractSummary).setOnClickListener(clickListenerContractSummary);

            if (getActivity() instanceof ActivityEoaCart)
                ((ActivityEoaCart) getActivity()).needsContractsAccept();
        }

        return view;
    }

    /**
     * Empties a plan half for an existing plan kept as is: every icon, label, price, error and
     * message panel is hidden, and only the plan's info line can come back, through
     * showCartItemMessageIfExists.
     */
    private View getEmptyExistingPlanView(ParseProvider.EoaCartItem cartItem, View view, boolean addRemoveButton) {
        view.findViewById(R.id.ivRemoveItem).setVisibility(View.GONE);
        view.findViewById(R.id.ivCartItem).setVisibility(View.GONE);
        view.findViewById(R.id.ivCartDevice).setVisibility(View.GONE);
        view.findViewById(R.id.ivCal).setVisibility(View.GONE);

        view.findViewById(R.id.viewStcProtect).setVisibility(View.GONE);
        view.findViewById(R.id.viewCartItemBonus).setVisibility(View.GONE);
        view.findViewById(R.id.viewSeperator).setVisibility(View.GONE);
        view.findViewById(R.id.clFullPrice).setVisibility(View.GONE);
        view.findViewById(R.id.viewCartItemError).setVisibility(View.GONE);
        view.findViewById(R.id.viewCartItemMessage).setVisibility(View.GONE);
        view.findViewById(R.id.txtContract).setVisibility(View.GONE);
        view.findViewById(R.id.txtDeviceType).setVisibility(View.GONE);
        view.findViewById(R.id.txtDeviceName).setVisibility(View.GONE);
        view.findViewById(R.id.clVanityContainer).setVisibility(View.GONE);
        view.findViewById(R.id.txtDescription).setVisibility(View.GONE);
        view.findViewById(R.id.txtContract).setVisibility(View.GONE);

        view.findViewById(R.id.viewSeperator).setVisibility(View.GONE);
        view.findViewById(R.id.clFullPrice).setVisibility(View.GONE);
        view.findViewById(R.id.clPrice).setVisibility(View.GONE);

        showCartItemMessageIfExists(view, cartItem.plan.infoText, cartItem.plan.infoDetails);

        return view;
    }

    /**
     * Builds a 4G mobile broadband row from a plan part that is always shown, plus MiFi, router
     * and shared-SIM parts that appear only when the item has them. Only one error is shown,
     * picked in the order plan, router, MiFi, while each part's info line is shown on its own.
     */
    private void showMbbDeviceItem(ParseProvider.EoaCartItem cartItem) {
        View view = getLayoutInflater().inflate(R.layout.view_eoa_mbb_cart_item, null);
        View viewPlan = view.findViewById(R.id.viewPlanItem);
        View viewMIFI = view.findViewById(R.id.viewMifiItem);
        View viewRouter = view.findViewById(R.id.viewRouterItem);
        View viewSims = view.findViewById(R.id.viewSharedSimsItem);

        viewSims.setVisibility(View.GONE);
        viewMIFI.setVisibility(View.GONE);
        viewRouter.setVisibility(View.GONE);

        showBBPlanItem(viewPlan, cartItem);

        // Each optional part starts hidden and is shown by its own helper, so a missing part
        // leaves no gap.
        if (cartItem.mifiequipment != null)
            showMbbMifiDevice(viewMIFI, cartItem);

        if (cartItem.broadbandequipment != null)
            showBBRouterDevice(viewRouter, cartItem);

        if (cartItem.plan.sharedSimsCount > 0)
            showHbbSharedSimsCount(viewSims, cartItem);

        // The else-if chain means a plan error hides any router or MiFi error on the same item.
        if (cartItem.plan.error != null) {
            showCartItemError(viewPlan, cartItem.plan.error);
        } else if (cartItem.broadbandequipment != null
                && cartItem.broadbandequipment.error != null) {
            showCartItemError(viewRouter, cartItem.broadbandequipment.error);
        } else if (cartItem.mifiequipment != null
                && cartItem.mifiequipment.error != null) {
            showCartItemError(viewMIFI, cartItem.mifiequipment.error);
        }

        showCartItemMessageIfExists(viewPlan, cartItem.plan.infoText, cartItem.plan.infoDetails);

        if (cartItem.broadbandequipment != null)
            showCartItemMessageIfExists(viewRouter, cartItem.broadbandequipment.infoText, cartItem.broadbandequipment.infoDetails);

        if (cartItem.mifiequipment != null)
            showCartItemMessageIfExists(viewMIFI, cartItem.mifiequipment.infoText, cartItem.mifiequipment.infoDetails);

        llItems.addView(view);
    }

    /**
     * The MiFi part hides its contract line and always shows a monthly value of zero.
     */
    private void showMbbMifiDevice(View view, ParseProvider.EoaCartItem cartItem) {
        view.setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.txtDeviceName)).setText(cartItem.mifiequipment.ocProductName);
        view.findViewById(R.id.txtContractDuration).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.txtMonthlyValue)).setText(Environment.formatBigDecimal(BigDecimal.ZERO, 2).toPlainString());
    }

    /**
     * Builds a 5G home broadband row: plan, optional router and shared SIMs, and one promo area
     * picked in three ways. Without a cashback promo or discounted device, an "add promos" box
     * appears when the user can get cashback or the cart has eligible discounted devices; with a
     * discounted device, that device part is shown; otherwise the plan has cashback and its banner
     * is shown.
     */
    private void showHbbDeviceItem(ParseProvider.EoaCartItem cartItem) {
        View view = getLayoutInflater().inflate(R.layout.view_eoa_hbb_cart_item, null);
        View viewAdd = view.findViewById(R.id.viewPromosAdd);
        View viewCashback = view.findViewById(R.id.viewPromosCashback);
        View viewPlan = view.findViewById(R.id.viewPlanItem);
        View viewRouter = view.findViewById(R.id.viewRouterItem);
        View viewSims = view.findViewById(R.id.viewSharedSimsItem);
        View viewDevice = view.findViewById(R.id.viewDeviceItem);
        View viewAddDevice = view.findViewById(R.id.viewAddDeviceItem);

        // Each description line gets a bullet whose gap to the text is 16 px.
        SpannableString spannableString = new SpannableString(getString(R.string.eoa_hbb_cart_promo_message_add_desc1));
        spannableString.setSpan(new BulletSpan(16), 0, spannableString.length(), 0);
        ((TextView) viewAdd.findViewById(R.id.txtAddDeviceDesc1)).setText(spannableString);

        spannableString = new SpannableString(getString(R.string.eoa_hbb_cart_promo_message_add_desc2));
        spannableString.setSpan(new BulletSpan(16), 0, spannableString.length(), 0);
        ((TextView) viewAdd.findViewById(R.id.txtAddDeviceDesc2)).setText(spannableString);

        viewSims.setVisibility(View.GONE);
        viewDevice.setVisibility(View.GONE);
        viewAddDevice.setVisibility(View.GONE);
        viewAdd.setVisibility(View.GONE);
        viewCashback.setVisibility(View.GONE);

        showBBPlanItem(viewPlan, cartItem);

        if (cartItem.broadbandequipment != null)
            showBBRouterDevice(viewRouter, cartItem);

        if (cartItem.plan.sharedSimsCount > 0)
            showHbbSharedSimsCount(viewSims, cartItem);

        if (!cartItem.plan.hbbCashbackPromo && cartItem.discountedequipment == null) {
            if ((cartItem.plan.supportsHbbCashback
                    && EoaDataHandler.getInstance().isUserEligibleFor5gHbbCashback())
                    || cart.hasEligibleDiscountedDevices()) {
                viewAdd.setVisibility(View.VISIBLE);
                viewAdd.findViewById(R.id.btnAct).setTag(cartItem);
                viewAdd.findViewById(R.id.btnAct).setOnClickListener(clickListenerAdd5gHbbPromos);
            }
        } else if (cartItem.discountedequipment != null) {
            showHbbDiscountedEquipment(viewDevice, cartItem);
        } else {
            viewCashback.setVisibility(View.VISIBLE);

            // The cashback title is formatted with the plan's amount, then two fixed phrases in it
            // are colored green and primary. Both phrases must occur in the message, because a
            // missing phrase gives indexOf −1 and setSpan rejects a negative start.
            String message = String.format(getString(R.string.eoa_hbb_cart_promo_message_cashback_title), cartItem.plan.cashbackAmount);
            final String greenBold = getString(R.string.eoa_hbb_promos_cashback_desc_green_bold);
            final String purpleBold = getString(R.string.eoa_hbb_promos_cashback_desc_purple_bold);
            SpannableString promo = new SpannableString(message);
            int start = message.indexOf(greenBold);
            int end = start + greenBold.length();
            promo.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorgreen)), message.indexOf(greenBold), end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            start = message.indexOf(purpleBold);
            end = start + purpleBold.length();
            promo.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)), message.indexOf(purpleBold), end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((TextView) viewCashback.findViewById(R.id.txtAddDeviceTitle)).setText(promo);
        }

        // One error per row, in the order plan, router, discounted device.
        if (cartItem.plan.error != null) {
            showCartItemError(viewPlan, cartItem.plan.error);
        } else if (cartItem.broadbandequipment != null
                && cartItem.broadbandequipment.error != null) {
            showCartItemError(viewRouter, cartItem.broadbandequipment.error);
        } else if (cartItem.discountedequipment != null
                && cartItem.discountedequipment.error != null) {
            showCartItemError(viewDevice, cartItem.discountedequipment.error);
        }

        showCartItemMessageIfExists(viewPlan, cartItem.plan.infoText, cartItem.plan.infoDetails);

        if (cartItem.broadbandequipment != null)
            showCartItemMessageIfExists(viewRouter, cartItem.broadbandequipment.infoText, cartItem.broadbandequipment.infoDetails);

        if (cartItem.discountedequipment != null)
            showCartItemMessageIfExists(viewDevice, cartItem.discountedequipment.infoText, cartItem.discountedequipment.infoDetails);

        llItems.addView(view);
    }

    /**
     * Shows how many shared SIMs the plan has, the plan's contract length and the shared-SIM
     * monthly charge from the expected prices; the info icon opens a fixed explanation dialog
     * while a context exists.
     */
    private void showHbbSharedSimsCount(View view, ParseProvider.EoaCartItem cartItem) {
        view.setVisibility(View.VISIBLE);

        ((TextView) view.findViewById(R.id.txtDeviceName)).setText(String.format(getString(R.string.eoa_hbb_cart_item_shared_sims), cartItem.plan.sharedSimsCount));
        String text = String.format(getString(R.string.eoa_hbb_cart_item_plan_contract), cartItem.plan.planContractDuration);
        ((TextView) view.findViewById(R.id.txtContractDuration)).setText(text);
        ((TextView) view.findViewById(R.id.txtMonthlyValue)).setText(Environment.formatBigDecimal(cartItem.pricing.expectedPrices.sharedSimMrc, 2).toPlainString());
        view.findViewById(R.id.ivSharedSimInfo).setOnClickListener(clickedView -> {
            if (getContext() != null)
                displayStcDialog(
                        getString(R.string.eoa_hbb_sharing_sims_info_title),
                        getString(R.string.eoa_hbb_sharing_sims_info_message),
                        R.string.generic_ok);
        });
    }

    /**
     * Shows the discounted device with its contract, monthly charge and, when positive, its
     * upfront price. Its remove icon uses the activity's sub-item listener rather than the
     * whole-item one, with the cart item as tag.
     */
    private void showHbbDiscountedEquipment(View view, ParseProvider.EoaCartItem cartItem) {
        view.setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.txtDeviceName)).setText(cartItem.discountedequipment.ocProductName);
        String text = String.format(getString(R.string.eoa_hbb_cart_item_device_contract), cartItem.discountedequipment.contractDuration);
        ((TextView) view.findViewById(R.id.txtContractDuration)).setText(text);
        ((TextView) view.findViewById(R.id.txtMonthlyValue)).setText(Environment.formatBigDecimal(cartItem.pricing.expectedPrices.discountedDeviceMrc, 2).toPlainString());

        if (cartItem.pricing.breakDownDiscountEquipment.doubleValue() > 0) {
            text = String.format(getString(R.string.eoa_hbb_upfront_price_value), Environment.formatBigDecimal(cartItem.pricing.breakDownDiscountEquipment, 2).toPlainString());
            ((TextView) view.findViewById(R.id.txtUpfrontValue)).setText(text);
        }

        Picasso.get().load(cartItem.discountedequipment.image).into((ImageView) view.findViewById(R.id.ivCartItem));

        OnSingleClickListener clickListener = null;
        if (getActivity() != null && getActivity() instanceof ActivityEoaCart) {
            clickListener = ((ActivityEoaCart) getActivity()).clickListenerRemoveHbbSubItem;
        }

        view.findViewById(R.id.ivRemoveItem).setTag(cartItem);
        view.findViewById(R.id.ivRemoveItem).setOnClickListener(clickListener);
    }

    private void showHbbAddDiscountedEquipment(View view, ParseProvider.EoaCartItem cartItem) {
        if (!cart.hasEligibleDiscountedDevices())
            return;

        view.setVisibility(View.VISIBLE);

        OnSingleClickListener clickListener = null;
        if (getActivity() != null && getActivity() instanceof ActivityEoaCart) {
            clickListener = ((ActivityEoaCart) getActivity()).clickListenerAddHbbSubItem;
        }

        view.findViewById(R.id.txtAddDevice).setTag(cartItem);
        view.findViewById(R.id.txtAddDevice).setOnClickListener(clickListener);
    }

    /**
     * Fills the plan part of a broadband row: name, number without country code, contract length
     * or a "no contract" label, upfront only when positive, and monthly charge with VAT. The
     * contract-summary rule here matches the one in getPlanView.
     */
    private void showBBPlanItem(View view, ParseProvider.EoaCartItem cartItem) {
        ((TextView) view.findViewById(R.id.txtDeviceName)).setText(cartItem.plan.planName);
        ((TextView) view.findViewById(R.id.txtNumber)).setText(Environment.removeCodeFromMsisdn(cartItem.plan.planSelectedNumber));

        if (cartItem.plan.planContractDuration == null || cartItem.plan.planContractDuration.length() <= 0) {
            ((TextView) view.findViewById(R.id.txtContractDuration)).setText(R.string.ekyc2_nocontract);
        } else {
            String text = String.format(getString(R.string.eoa_hbb_cart_item_plan_contract), cartItem.plan.planContractDuration);
            ((TextView) view.findViewById(R.id.txtContractDuration)).setText(text);
        }
        if (cartItem.pricing.breakDownPlan.doubleValue() > 0) {
            String text = String.format(getString(R.string.eoa_hbb_upfront_price_value), Environment.formatBigDecimal(cartItem.pricing.breakDownPlan, 2).toPlainString());
            ((TextView) view.findViewById(R.id.txtUpfrontValue)).setText(text);
        }
        BigDecimal mrc = Environment.getAmountWithVat(cartItem.pricing.expectedPrices.planMrc);
        ((TextView) view.findViewById(R.id.txtMonthlyValue)).setText(Environment.formatBigDecimal(mrc, 2).toPlainString());

        OnSingleClickListener clickListener = null;
        if (getActivity() != null && getActivity() instanceof ActivityEoaCart) {
            clickListener = ((ActivityEoaCart) getActivity()).clickListenerRemoveCartItem;
        }

        // The plan part's remove icon removes the whole cart item through the activity's listener.
        view.findViewById(R.id.ivRemoveItem).setTag(cartItem);
        view.findViewById(R.id.ivRemoveItem).setOnClickListener(clickListener);

        boolean showContract = (cartItem.plan.serviceType != null && cartItem.plan.serviceType.equalsIgnoreCase("postpaid") && (cartItem.plan.isExisting == 1 || (cartItem.plan.planContractDuration != null && cartItem.plan.planContractDuration.length() > 0) || (cartItem.plan.planNumberCategoryId != null && !cartItem.plan.planNumberCategoryId.equalsIgnoreCase("bronze_numbers"))));

        boolean mixedContract = (cartItem.plan != null && cartItem.equipment != null);

        if (showContract || mixedContract) {
            view.findViewById(R.id.txtViewContractSummary).setVisibility(View.VISIBLE);
            view.findViewById(R.id.txtViewContractSummary).setTag(cartItem);
            view.findViewById(R.id.txtViewContractSummary).setOnClickListener(clickListenerContractSummary);

            if (getActivity() instanceof ActivityEoaCart)
                ((ActivityEoaCart) getActivity()).needsContractsAccept();
        }
    }

    /**
     * Shows the router with the contract term and monthly charge of the refresh add-on; the
     * upfront price is set only when positive, otherwise the layout's own text stays.
     */
    private void showBBRouterDevice(View view, ParseProvider.EoaCartItem cartItem) {
        view.setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.txtDeviceName)).setText(cartItem.broadbandequipment.ocProductName);
        String text = String.format(getString(R.string.eoa_hbb_cart_item_router_contract), cartItem.pricing.expectedPrices.refreshAddonContractTerm);
        ((TextView) view.findViewById(R.id.txtContractDuration)).setText(text);
        ((TextView) view.findViewById(R.id.txtMonthlyValue)).setText(Environment.formatBigDecimal(cartItem.pricing.expectedPrices.refreshAddonMrc, 2).toPlainString());

        if (cartItem.pricing.breakDownBroadbandEquipment.doubleValue() > 0) {
            text = String.format(getString(R.string.eoa_hbb_upfront_price_value), Environment.formatBigDecimal(cartItem.pricing.breakDownBroadbandEquipment, 2).toPlainString());
            ((TextView) view.findViewById(R.id.txtUpfrontValue)).setText(text);
        }
    }

    /**
     * Builds a device-with-plan row. The special add-on must be applied before getDeviceView,
     * because that call shows equipment.mrcAmount in its installment form, and the add-on step
     * adds its price to that amount.
     */
    private void showDeviceAndPlanItem(ParseProvider.EoaCartItem cartItem) {
        View view = getLayoutInflater().inflate(R.layout.view_eoa_cart_item_device_and_plan, null);

        if (cartItem.equipment.hasSpecialAddon)
            addDeviceSpecialAddon(cartItem, view);

        getDeviceView(cartItem, view.findViewById(R.id.viewCartItemDevice), true);

        // An existing plan kept as is shows no plan details; its number is appended as a second
        // line under the device description instead.
        if (cartItem.plan.isExisting == 1 && !cartItem.plan.isMigrated() && !cartItem.plan.isUpgraded()) {
            getEmptyExistingPlanView(cartItem, view.findViewById(R.id.viewCartItemPlan), true);

            // append existing number
            TextView txtDeviceExistingNumber = view.findViewById(R.id.viewCartItemDevice).findViewById(R.id.txtDescription);
            String txtSuffix = String.format(getString(R.string.eoa_cart_device_existing_plan_number), Environment.removeCodeFromMsisdn(cartItem.plan.planSelectedNumber));
            // Reads the description getDeviceView just wrote, so this must stay after that call.
            txtDeviceExistingNumber.setText(txtDeviceExistingNumber.getText() + "\n" + txtSuffix);
        } else {
            getPlanView(cartItem, view.findViewById(R.id.viewCartItemPlan), true);

            // Only a full plan half sets the row icon, with the eSIM or physical SIM picture.
            if (cartItem.plan.isEsimInstantActivation())
                ((ImageView) view.findViewById(R.id.ivCartItem)).setImageResource(R.drawable.ic_eoa_device_plan_esim);
            else
                ((ImageView) view.findViewById(R.id.ivCartItem)).setImageResource(R.drawable.ic_eoa_device_plan_physical);
        }

        // The insurance panel lives in the plan half of this layout.
        if (cartItem.equipment != null && cartItem.equipment.supportsInsurance)
            showDeviceInsurance(cartItem, view.findViewById(R.id.viewCartItemPlan));

        llItems.addView(view);

        // Errors are set after the row is added. A device error wins over a plan error, and a plan
        // error is hidden for an expired number, whose own panel is handled on the next line.
        if (cartItem.equipment.error != null)
            showCartItemError(view.findViewById(R.id.viewCartItemDevice), cartItem.equipment.error);
        else if (!cartItem.plan.isExpiredNumber() && cartItem.plan.error != null)
            showCartItemError(view.findViewById(R.id.viewCartItemPlan), cartItem.plan.error);

        showCartItemNumberExpired(view.findViewById(R.id.viewCartItemPlan), cartItem);
    }

    /**
     * Builds a device-only row in the full-price form, with the special add-on applied first, the
     * insurance panel when supported, and the device error.
     */
    private void showDeviceItem(ParseProvider.EoaCartItem cartItem) {
        View view = getLayoutInflater().inflate(R.layout.view_eoa_cart_item, null);
        if (cartItem.equipment.hasSpecialAddon)
            addDeviceSpecialAddon(cartItem, view);
        getDeviceView(cartItem, view, false);
        if (cartItem.equipment.supportsInsurance)
            showDeviceInsurance(cartItem, view);
        llItems.addView(view);

        if (cartItem.equipment.error != null)
            showCartItemError(view, cartItem.equipment.error);
    }

    /**
     * Shows the add-on strip, adds the add-on price to the equipment's monthly amount once per
     * cart item, and sends an analytics event each time a row is built.
     */
    private void addDeviceSpecialAddon(ParseProvider.EoaCartItem cartItem, View view) {
        // Tracked by object identity, so redrawing the same cart adds the add-on only once: a
        // monthly amount of 20 with an add-on of 3 becomes 23 on the first draw and stays 23 on
        // refresh. A new cart object from update() has new items, each adjusted once.
        View clSpecialAddon = view.findViewById(R.id.clSpecialDeviceAddon);
        clSpecialAddon.setVisibility(View.VISIBLE);

        // add to financial info
        if (itemsWithAddonApplied.add(cartItem))
            cartItem.equipment.mrcAmount = cartItem.equipment.mrcAmount.add(cartItem.equipment.specialAddonPrice);

        // Runs on every draw of the row, so each refresh sends another event.
        segmentSpecialAddon(cartItem);

        // The popup text is the cart's special add-on data formatted into a fixed message, and
        // viewing it is logged with that message.
        clSpecialAddon.setOnClickListener(clickedView -> {
            String msg = String.format(getString(R.string.ekyc3_device_special_addon_popup_content), cart.speciaAddonData);
            displayStcDialog(getString(R.string.ekyc3_device_special_addon_popup_title), msg, R.string.generic_ok);
            segmentSpecialAddonInfo(cartItem, msg);
        });
    }

    /**
     * Builds a plan-only row. A plan error is hidden for an expired number, because the
     * expired-number panel replaces it; eSIM instant activation shows its banner and the eSIM
     * icon.
     */
    private void showPlanItem(ParseProvider.EoaCartItem cartItem) {
        View view = getLayoutInflater().inflate(R.layout.view_eoa_cart_item, null);

        getPlanView(cartItem, view, false);
        llItems.addView(view);

        if (!cartItem.plan.isExpiredNumber() && cartItem.plan.error != null)
            showCartItemError(view, cartItem.plan.error);

        showCartItemNumberExpired(view, cartItem);

        if (cartItem.plan.isEsimInstantActivation())
            view.findViewById(R.id.viewEsimInstantActivation).setVisibility(View.VISIBLE);


        if (cartItem.plan.isEsimInstantActivation())
            ((ImageView) view.findViewById(R.id.ivCartItem)).setImageResource(R.drawable.ic_eoa_device_plan_esim);
        else
            ((ImageView) view.findViewById(R.id.ivCartItem)).setImageResource(R.drawable.ic_eoa_device_plan_physical);
    }

    /**
     * For a migrated plan without error, shows its info line, makes it open the details when
     * present, and sets the migrated label; with an error nothing changes here.
     */
    private void showMigratedCartItemMessage(View view, ParseProvider.EoaCartItem cartItem) {
        if (cartItem.plan.error == null) {
            View viewCartItemMessage = view.findViewById(R.id.viewCartItemMessage);
            viewCartItemMessage.setVisibility(View.VISIBLE);
            ((TextView) viewCartItemMessage.findViewById(R.id.txtCartItemMessageSubtitle)).setText(cartItem.plan.infoText);
            if (cartItem.plan.infoDetails != null) {
                viewCartItemMessage.setTag(cartItem.plan.infoDetails);
                viewCartItemMessage.setOnClickListener(clickListenerPlanInfo);
            }

            ((TextView) view.findViewById(R.id.txtDeviceType)).setText(R.string.eoa_cart_migratedplan);
        }
    }

    /**
     * A null message leaves the panel as it is. With a message, long details make the panel open
     * them in a dialog; without details the tag and listener are cleared, so a reused panel never
     * opens an older message.
     */
    private void showCartItemMessageIfExists(View view, String message, String longMessage) {
        if (message != null) {
            View viewCartItemMessage = view.findViewById(R.id.viewCartItemMessage);
            viewCartItemMessage.setVisibility(View.VISIBLE);
            ((TextView) viewCartItemMessage.findViewById(R.id.txtCartItemMessageSubtitle)).setText(message);
            if (longMessage != null) {
                viewCartItemMessage.setTag(longMessage);
                viewCartItemMessage.setOnClickListener(clickListenerPlanInfo);
            } else {
                viewCartItemMessage.setTag(null);
                viewCartItemMessage.setOnClickListener(null);
            }
        }
    }

    /**
     * The amount has trailing zeros stripped and is formatted with 0 decimals, then the ** and ##
     * markers in the string become bold tags before HTML parsing, so "**BD 120##" shows BD 120 in
     * bold.
     */
    private void showCartItemPayLaterMessage(BigDecimal amount) {
        String message = String.format(getString(R.string.ekyc3_36m_contracts_order_pay_later),
                Environment.formatBigDecimal(amount.stripTrailingZeros(), 0).toPlainString())
                .replace("**", "<b>")
                .replace("##", "</b>");

        ((TextView) viewCartPayLater.findViewById(R.id.txtMessageSubtitle)).setText(Environment.fromHtml(message));
        viewCartPayLater.setVisibility(View.VISIBLE);
    }

    /**
     * Same as the migrated message but sets the upgraded label.
     */
    private void showUpgradedCartItemMessage(View view, ParseProvider.EoaCartItem cartItem) {
        if (cartItem.plan.error == null) {
            View viewCartItemMessage = view.findViewById(R.id.viewCartItemMessage);
            viewCartItemMessage.setVisibility(View.VISIBLE);
            ((TextView) viewCartItemMessage.findViewById(R.id.txtCartItemMessageSubtitle)).setText(cartItem.plan.infoText);
            if (cartItem.plan.infoDetails != null) {
                viewCartItemMessage.setTag(cartItem.plan.infoDetails);
                viewCartItemMessage.setOnClickListener(clickListenerPlanInfo);
            }

            ((TextView) view.findViewById(R.id.txtDeviceType)).setText(R.string.eoa_cart_upgradedplan);
        }
    }

    /**
     * The expired-number panel is hidden first and shown only when the plan's number has expired.
     * Its link opens the other-numbers sheet in EXPIRED mode; choosing a number asks the activity
     * to change the reservation for this plan's cart id, and the sheet's number lists come from
     * loadOtherNumbers with the plan's part code.
     */
    private void showCartItemNumberExpired(View view, ParseProvider.EoaCartItem cartItem) {
        if (getContext() == null)
            return;

        View viewExpiredNumber = view.findViewById(R.id.viewCartItemExpiredNumber);
        viewExpiredNumber.setVisibility(View.GONE);
        if (cartItem.plan.isExpiredNumber()) {
            viewExpiredNumber.setVisibility(View.VISIBLE);

            setTextViewHTML((TextView) viewExpiredNumber.findViewById(R.id.txtCartItemExpiredNumberSubtitle), getString(R.string.eoa_cart_expired_number), text -> {
                new BottomSheetDialogOtherNumbers(getContext(), BottomSheetDialogOtherNumbers.Mode.EXPIRED).display(
                        SimOrder.LineType.NA, null,
                        new BottomSheetDialogOtherNumbers.IBottomSheetDialogOthernumbers() {

                            @Override
                            public void onTermsAndConditions() {
                                openTermsAndConditions();
                            }

                            @Override
                            public void onContinue(String selectedNumber, String duration, String category, String vanityKey) {
                                if (getActivity() != null && getActivity() instanceof ActivityEoaCart)
                                    ((ActivityEoaCart) getActivity()).onChangeNumberReservation(cartItem.plan.cartId, selectedNumber);
                            }

                            @Override
                            public void onDismiss() {

                            }

                            @Override
                            public void onLoadOtherNumbers(String number, Ekyc2ActivityBase.IOtherNumbersListener listener) {
                                loadOtherNumbers(cartItem.plan.planPartCode, number, listener);
                            }
                        });
            });
        }
    }

    /**
     * Runs the number lookup on a new thread and posts the result back through handler.
     * onDoneLoading is always called first; when preProcessResult returns true the listener gets
     * nothing more. Otherwise a valid result sends its maps, and any failure sends five empty maps
     * with prepaid false, so the sheet always gets lists to show.
     */
    private void loadOtherNumbers(String planPartCode, String number, Ekyc2ActivityBase.IOtherNumbersListener listener) {
        // load numbers
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getEkyc2NumberSelectionNative(null, planPartCode, number, true);
            handler.post(() -> {
                if (listener != null) {
                    listener.onDoneLoading();

                    if (preProcessResult(dataResult))
                        return;

                    if (dataResult.succeeded() && dataResult.hasValidData(ParseProvider.Ekyc2OtherNumbers.class)) {
                        ParseProvider.Ekyc2OtherNumbers result = (ParseProvider.Ekyc2OtherNumbers) dataResult.getData();
                        listener.onNumbersReturned(result.mapNumbers, result.mapVanity, result.mapVanityKeyMapping, result.mapVanitySorting, result.mapVanityPrices, result.isPrepaid);
                    } else {
                        listener.onNumbersReturned(new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), false);
                    }
                }
            });
        }).start();
    }

    /**
     * The Arabic locale picks the Arabic terms page; only an ActionBarActivityBase host opens it.
     */
    private void openTermsAndConditions() {
        String url = vivaProfile.getLocaleLanguage().equalsIgnoreCase("ar")
                ? "https://www.telecom.example/ar/content/terms-and-condition"
                : "https://www.telecom.example/content/terms-and-condition";
        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
            ((ActionBarActivityBase) getActivity()).openExternal(url);
        }
    }

    /**
     * The row view is tagged with the cart item, and the change link is tagged with the row view,
     * so the change listener finds the row and then the item. Cash purchases, with no plan, get
     * the short text without period or per-month suffix.
     */
    private void showDeviceInsurance(ParseProvider.EoaCartItem cartItem, View view) {
        view.setTag(cartItem);
        view.findViewById(R.id.viewStcProtect).setVisibility(View.VISIBLE);

        if (isForceInsurance(cartItem)) {
            // when this is enforced then no change allowed for now
            view.findViewById(R.id.txtDeliveryMethodChange).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.txtDeliveryMethodChange).setOnClickListener(null);
        } else {
            view.findViewById(R.id.txtDeliveryMethodChange).setVisibility(View.VISIBLE);
            view.findViewById(R.id.txtDeliveryMethodChange).setTag(view);
            view.findViewById(R.id.txtDeliveryMethodChange).setOnClickListener(clickListenerChangeInsurance);
        }

        displaySelectedInsurance(view, cartItem.plan == null, cartItem.equipment.selectedInsurance);
    }

    /**
     * Shows the error panel of the given view with the error text.
     */
    private void showCartItemError(View view, String error) {
        View viewError = view.findViewById(R.id.viewCartItemError);
        viewError.setVisibility(View.VISIBLE);
        ((TextView) viewError.findViewById(R.id.txtCartItemErrorSubtitle)).setText(error);
    }

    /**
     * Hides both promo-code views, then shows one: the applied strip with the discount passed to
     * formatBigDecimal with 3 decimals and a remove icon, or the entry strip that opens the code
     * sheet.
     */
    private void showCartApc(boolean applied) {
        View viewApcApplied = v.findViewById(R.id.viewCartApcApplied);
        View viewCartApc = v.findViewById(R.id.viewCartApc);

        viewApcApplied.setVisibility(View.GONE);
        viewCartApc.setVisibility(View.GONE);

        if (applied) {
            viewApcApplied.setVisibility(View.VISIBLE);
            TextView txtViewApc = viewApcApplied.findViewById(R.id.txtViewApc);
            String txt = Environment.formatBigDecimal(EoaDataHandler.getInstance().getPromoCodeDiscount(), 3).toPlainString();
            txtViewApc.setText(String.format(getString(R.string.apc_applied_desc), txt));
            viewApcApplied.findViewById(R.id.ivViewApc).setOnClickListener(clickListenerRemovePromoCode);
        } else {
            viewCartApc.setVisibility(View.VISIBLE);
            viewCartApc.setOnClickListener(clickListenerPromoCode);
        }
    }

    /**
     * Does nothing for an empty message. The title shows only when non-empty, and the cart's icon
     * code replaces the default icon when given; the message is set as HTML.
     */
    private void showCartError(String icon, String title, String message) {
        if (message == null || message.length() == 0)
            return;

        View view = v.findViewById(R.id.viewCartError);

        TextView txtTitle = view.findViewById(R.id.txtErrorTitle);
        TextView txtIcon = view.findViewById(R.id.txtIconError);

        txtTitle.setVisibility(View.GONE);
        if (title != null && title.length() > 0) {
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(title);
        }

        txtIcon.setText(Environment.getFontIconCode("\\f2b9"));
        if (icon != null && icon.length() > 0) {
            txtIcon.setText(Environment.getFontIconCode(icon));
        }

        setTextViewHTML((TextView) view.findViewById(R.id.txtErrorSubtitle), message, null);

        view.setVisibility(View.VISIBLE);
    }

    /**
     * Same steps as showCartError, on the reminder banner with its own default icon.
     */
    private void showCartMessage(String icon, String title, String message) {
        if (message == null || message.length() == 0)
            return;

        View view = v.findViewById(R.id.viewCartReminder);

        TextView txtTitle = view.findViewById(R.id.txtMessageTitle);
        TextView txtIcon = view.findViewById(R.id.txtIconMessage);

        txtTitle.setVisibility(View.GONE);
        if (title != null && title.length() > 0) {
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(title);
        }

        txtIcon.setText(Environment.getFontIconCode("\\f2c8"));
        if (icon != null && icon.length() > 0) {
            txtIcon.setText(Environment.getFontIconCode(icon));
        }

        setTextViewHTML((TextView) view.findViewById(R.id.txtMessageSubtitle), message, null);

        view.setVisibility(View.VISIBLE);
    }

    /**
     * Same steps on the top notification banner.
     */
    private void showTopNotification(String icon, String title, String message) {
        if (message == null || message.length() == 0)
            return;

        View view = v.findViewById(R.id.viewCartGlobalNotification);

        TextView txtTitle = view.findViewById(R.id.txtMessageTitle);
        TextView txtIcon = view.findViewById(R.id.txtIconMessage);

        txtTitle.setVisibility(View.GONE);
        if (title != null && title.length() > 0) {
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(title);
        }

        txtIcon.setText(Environment.getFontIconCode("\\f2c8"));
        if (icon != null && icon.length() > 0) {
            txtIcon.setText(Environment.getFontIconCode(icon));
        }

        setTextViewHTML((TextView) view.findViewById(R.id.txtMessageSubtitle), message, null);

        view.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the expired-CPR banner with no title, then asks an ActivityEoaCart host to update the
     * CPR.
     */
    private void showCprExpired(String icon, String message) {
        if (message == null || message.length() == 0)
            return;

        View view = v.findViewById(R.id.viewCartCprExpired);

        TextView txtIcon = view.findViewById(R.id.txtIconCprExpired);

        txtIcon.setText(Environment.getFontIconCode("\\f2c8"));
        if (icon != null && icon.length() > 0) {
            txtIcon.setText(Environment.getFontIconCode(icon));
        }

        setTextViewHTML((TextView) view.findViewById(R.id.txtCprExpiredSubtitle), message, null);

        view.setVisibility(View.VISIBLE);

        if (getActivity() != null && getActivity() instanceof ActivityEoaCart)
            ((ActivityEoaCart) getActivity()).onUpdateCprNeeded();
    }

    /**
     * Updates the row's insurance panel at once, then passes the choice to the activity to store
     * on the cart item; a host that is not ActivityEoaCart changes neither.
     */
    private void addInsuranceToCart(View view, ParseProvider.EoaCartItem cartItem, DeviceInsurance insurance) {
        if (getActivity() != null && getActivity() instanceof ActivityEoaCart) {
            displaySelectedInsurance(view, cartItem.plan == null, insurance);

            ((ActivityEoaCart) getActivity()).addInsuranceToCartItem(cartItem, insurance);
        }
    }

    /**
     * No insurance or the default one shows the "none" texts and the unselected style; any other
     * shows its name and period and the selected style.
     */
    private void displaySelectedInsurance(View view, boolean shortText, DeviceInsurance selectedInsurance) {
        if (selectedInsurance == null || selectedInsurance.isDefaultInsurance()) {
            ((TextView) view.findViewById(R.id.txtStcProtectTitle)).setText(R.string.eoa_cart_item_insurance_none);
            ((TextView) view.findViewById(R.id.txtStcProtectInstallments)).setText(R.string.eoa_cart_item_insurance_noplan);

            view.findViewById(R.id.clStcProtectSelected).setBackgroundResource(R.drawable.ripple_eoa_unselected);
            view.findViewById(R.id.llStcProtectCheck).setVisibility(View.INVISIBLE);
        } else {
            ((TextView) view.findViewById(R.id.txtStcProtectTitle)).setText(selectedInsurance.getProductName());

            view.findViewById(R.id.txtStcProtectInstallments).setVisibility(shortText ? View.GONE : View.VISIBLE);
            String text = String.format(getString(R.string.eoa_cart_item_insurance_period), selectedInsurance.getContractDuration());
            ((TextView) view.findViewById(R.id.txtStcProtectInstallments)).setText(text);

            view.findViewById(R.id.clStcProtectSelected).setBackgroundResource(R.drawable.shape_eoa_selected);
            view.findViewById(R.id.llStcProtectCheck).setVisibility(View.VISIBLE);
        }

        // Price text is "BD " + price + suffix, with prefix and suffix at 70% size and the price
        // bold. For price "4.5" and a 6-character suffix the spans are [0,3), [6,12) and bold
        // [3,6). A zero price or no insurance hides it; any exception is ignored, leaving the
        // price as it was.
        try {
            if (selectedInsurance != null && selectedInsurance.getFinalPrice().doubleValue() != 0) {
                String prefix = "BD ";
                String price = Environment.formatBigDecimal(selectedInsurance.getFinalPrice().stripTrailingZeros(), 3).toPlainString();
                view.findViewById(R.id.txtStcProtectPriceValue).setVisibility(View.VISIBLE);
                String suffix = shortText ? "" : getString(R.string.eoa_cart_item_insurance_permonth);
                SpannableString content = new SpannableString(prefix + price + suffix);
                int nStart = prefix.length() + price.length() + suffix.length();
                content.setSpan(new RelativeSizeSpan(0.7f), 0, prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                content.setSpan(new RelativeSizeSpan(0.7f), price.length() + prefix.length(), nStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                content.setSpan(new StyleSpan(Typeface.BOLD), prefix.length(), price.length() + prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) view.findViewById(R.id.txtStcProtectPriceValue)).setText(content);
            } else
                view.findViewById(R.id.txtStcProtectPriceValue).setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
        }
    }

    private void showBackToTop() {
        v.findViewById(R.id.clBackToTop).setVisibility(View.VISIBLE);
    }

    private void hideBackToTop() {
        v.findViewById(R.id.clBackToTop).setVisibility(View.GONE);
    }

    private void showCrossSellLike() {
        if (getActivity() instanceof ActivityEoaCart) {
            ((ActivityEoaCart) getActivity()).showCrossSellLike();
        }
    }

    /**
     * Used by the scroll listener; only an ActivityEoaCart host reacts.
     */
    private void hideCrossSellLike() {
        if (getActivity() instanceof ActivityEoaCart) {
            ((ActivityEoaCart) getActivity()).hideCrossSellLike(true);
        }
    }

    /**
     * Posted to the scroll view so it runs after pending layout, then animates scrollY to 0 over
     * 375 ms.
     */
    private void scrollToTop() {
        nsvContent.post(() -> {
            ObjectAnimator anim = ObjectAnimator.ofInt(nsvContent, "scrollY", 0);
            anim.setDuration(375);
            anim.start();
        });
    }

    /**
     * Animates to 500 px past the bottom of the cross-sell section, after pending layout, and does
     * nothing once the fragment has no context.
     */
    public void scrollToBottom(long duration) {
        nsvContent.post(() -> {
            if (getContext() == null)
                return;

            ObjectAnimator anim = ObjectAnimator.ofInt(nsvContent, "scrollY", viewCrossSell.getBottom() + 500);
            anim.setDuration(duration);
            anim.start();
        });
    }

    /**********************************************************************************************/
    /******************************************* Listeners ****************************************/
    /**********************************************************************************************/

    private final View.OnClickListener clickListenerBackToTop = view -> scrollToTop();

    /**
     * On an upward scroll, the flag becomes true again only at 300 px or less. On any other move
     * the threshold is content height − viewport height − cross-sell height, or 500 if it is not
     * measured: with 3000, 1000 and 400 it is 1600, so scrollY 1700 hides the hint.
     */
    private final NestedScrollView.OnScrollChangeListener scrollChangeListener = (nestedScrollView, scrollX, scrollY, oldScrollX, oldScrollY) -> {
        if (oldScrollY > scrollY) {
            if (!scrollingUp) {
                if (scrollY <= 300) {
                    scrollingUp = true;
                }
            }
        } else {
            if (scrollY > nestedScrollView.getChildAt(0).getMeasuredHeight() - nestedScrollView.getMeasuredHeight() - (viewCrossSell.getMeasuredHeight() > 0 ? viewCrossSell.getMeasuredHeight() : 500)) {
                scrollingUp = false;
                // Posted rather than called, so the activity update runs after this scroll
                // callback returns.
                handler.post(this::hideCrossSellLike);
            }
        }
    };

    /**
     * The change link's tag is the row view set in showDeviceInsurance, not the cart item.
     */
    private final View.OnClickListener clickListenerChangeInsurance = view -> onChangeInsuranceClicked((View) view.getTag());

    /**
     * The tag holds the long message set by the info-line helpers.
     */
    private final View.OnClickListener clickListenerPlanInfo = view -> displayStcDialog(null, (String) view.getTag(), R.string.generic_ok);

    private final OnSingleClickListener clickListenerPromoCode = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onPromoCodeClicked();
        }
    };

    private final OnSingleClickListener clickListenerRemovePromoCode = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onRemovePromoCodeClicked();
        }
    };

    /**
     * The card's tag holds the Device set in getCrossSellDeviceView.
     */
    private final OnSingleClickListener clickListenerCrossSellDevice = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onCrossSellDeviceClick((Device) view.getTag());
        }
    };

    /**
     * The tag holds the cart item, which the sheet reads for its pricing, equipment and plan.
     */
    private final OnSingleClickListener clickListenerContractSummary = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            displayContractSummarySheet((ParseProvider.EoaCartItem) view.getTag());
        }
    };

    /**
     * The promo sheet offers discounted devices when the cart has eligible ones, and cashback when
     * the plan supports it and the user can get it. A device choice passes this same view, tagged
     * with the cart item, to the activity's add-sub-item listener; a cashback choice opens a
     * confirm sheet whose continue adds the cashback for the plan's cart id.
     */
    private final OnSingleClickListener clickListenerAdd5gHbbPromos = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            if (getContext() == null)
                return;

            ParseProvider.EoaCartItem cartItem = (ParseProvider.EoaCartItem) view.getTag();

            BottomSheetPromos sheet = new BottomSheetPromos(getContext());

            boolean showCashback = (cartItem.plan.supportsHbbCashback
                    && EoaDataHandler.getInstance().isUserEligibleFor5gHbbCashback());
            sheet.display(cart.hasEligibleDiscountedDevices(), showCashback, cartItem.plan.cashbackAmount, new BottomSheetPromos.IBottomSheetDialogPromos() {
                @Override
                public void onDiscountedDeviceSelected() {
                    if (getActivity() instanceof ActivityEoaCart) {
                        ((ActivityEoaCart) getActivity()).clickListenerAddHbbSubItem.onClick(view);
                    }
                }

                @Override
                public void onCashbackSelected() {
                    if (getActivity() instanceof ActivityEoaCart) {
                        BottomSheetPromoCashback sheetPromoCashback = new BottomSheetPromoCashback(getActivity());
                        sheetPromoCashback.display(new BottomSheetPromoCashback.IBottomSheetDialogPromoCashback() {
                            @Override
                            public void onContinue() {
                                if (getActivity() instanceof ActivityEoaCart) {
                                    ((ActivityEoaCart) getActivity()).add5ghbbPromoCashback(cartItem.plan.cartId);
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                }
            });
        }
    };

    /**********************************************************************************************/
    /****************************************** Implementation ************************************/
    /**********************************************************************************************/


    private void segmentSpecialAddon(ParseProvider.EoaCartItem cartItem) {
        // Sends the add-on event with the device name and add-on price, or "NA" for both when the
        // item has no equipment; any failure is written to the trace log and not thrown.
        if (getActivity() == null)
            return;

        try {
            Properties properties = new Properties()
                    .putValue("user_type", "login")
                    .putValue("devicename", cartItem.equipment == null ? "NA" : cartItem.equipment.ocProductName)
                    .putValue("price", cartItem.equipment == null ? "NA" : cartItem.equipment.specialAddonPrice.doubleValue());

            Analytics.with(getActivity()).track("APP - Special device addon applied", properties);
            DataAccess.getInstance().writeTrace("USER: APP - Special device addon applied");
        } catch (Exception ex) {
            DataAccess.getInstance().writeTrace(ex);
        }
    }

    /**
     * Logs the info-popup event with the shown message; the event name is sent exactly as written,
     * trailing space included.
     */
    private void segmentSpecialAddonInfo(ParseProvider.EoaCartItem cartItem, String message) {
        if (getActivity() == null)
            return;

        try {
            Properties properties = new Properties()
                    .putValue("user_type", "login")
                    .putValue("devicename", cartItem.equipment == null ? "NA" : cartItem.equipment.ocProductName)
                    .putValue("message", message);

            Analytics.with(getActivity()).track("APP - Special device addon info viewed ", properties);
            DataAccess.getInstance().writeTrace("USER: APP - Special device addon info viewed ");
        } catch (Exception ex) {
            DataAccess.getInstance().writeTrace(ex);
        }
    }

    /**
     * Shows the empty state and hides the item count; its shop button finishes the host with an
     * intent whose ESHOP extra is 1.
     */
    private void showEmptyCart() {
        v.findViewById(R.id.viewCartEmpty).setVisibility(View.VISIBLE);
        v.findViewById(R.id.txtSubHeader).setVisibility(View.GONE);

        v.findViewById(R.id.viewCartEmpty).findViewById(R.id.txtShopAct).setOnClickListener(view -> {
            if (getActivity() instanceof ActionBarActivityBase) {
                final Intent intent = new Intent();
                intent.putExtra("ESHOP", 1);
                ((ActionBarActivityBase) getActivity()).finishWithIntent(intent);
            }
        });
    }

    /**
     * Cart texts and item parts are passed as null when missing, so the sheet can open without a
     * cart.
     */
    private void displayContractSummarySheet(ParseProvider.EoaCartItem cartItem) {
        if (getActivity() == null)
            return;
        final SheetContractDetails sheet = new SheetContractDetails(getActivity());
        String traText = cart != null ? cart.traImportantToKnowTitle : null;
        String traImportantToKnow = cart != null ? cart.traImportantToKnow : null;

        sheet.display(traText, traImportantToKnow,
                cartItem != null ? cartItem.pricing : null,
                cartItem != null ? cartItem.equipment : null,
                cartItem != null ? cartItem.plan : null);
    }

    /**
     * Wraps the device in a new DeviceOrder and starts the config screen from the activity, so the
     * result goes to the activity's onActivityResult with request code 2153.
     */
    private void onCrossSellDeviceClick(Device device) {
        Intent intent = new Intent(getActivity(), ActivityEoaCrossSellDeviceConfig.class);
        DeviceOrder deviceOrder = new DeviceOrder();
        deviceOrder.setSelectedDevice(device);
        intent.putExtra("DeviceOrder", deviceOrder);
        getActivity().startActivityForResult(intent, 2153);
    }

    /**
     * Needs a non-empty cart and a host that is an IEkycApiHandler. On success an ActivityEoaCart
     * host recalculates the totals and the entry strip returns; errors change nothing.
     */
    private void onRemovePromoCodeClicked() {
        if (isLayoutInflaterInvalid() || getContext() == null || getActivity() == null || cart.isEmpty())
            return;

        EoaDataHandler.getInstance().removeApc((IEkycApiHandler) getActivity(), new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object data) {
                if (getActivity() != null && getActivity() instanceof ActivityEoaCart) {
                    ((ActivityEoaCart) getActivity()).fillTotalToPay(cart);
                    showCartApc(false);
                }
            }

            @Override
            public void onError() {

            }

            @Override
            public void onError(DataResult dataResult) {

            }
        });
    }

    /**
     * The code is applied against the first item's cart id, taken from its plan, else its
     * equipment, else null. Applying is passed to EoaDataHandler with the sheet's listener; once
     * applied, totals are recalculated and the applied strip is shown. Closing the sheet hides the
     * keyboard after 300 ms.
     */
    private void onPromoCodeClicked() {
        if (isLayoutInflaterInvalid() || getContext() == null || getActivity() == null || cart.isEmpty())
            return;

        BottomSheetDialogApc sheet = new BottomSheetDialogApc(getContext());

        ParseProvider.EoaCartItem firstCartItem = cart.cartItems.get(0);
        String cartId = (firstCartItem.plan != null) ? firstCartItem.plan.cartId : firstCartItem.equipment != null ? firstCartItem.equipment.cartId : null;

        sheet.display(new BottomSheetDialogApc.IBottomSheetDialogApc() {
            @Override
            public void onDismissed() {
                new Handler(Looper.getMainLooper()).postDelayed(() -> Environment.hideSoftKeyboard(getContext(), v.findViewById(R.id.viewCartApc)), 300L);
            }

            @Override
            public void onApplyCode(String promoCode, Ekyc3DataHandler.IDataListener dataListener) {
                if (getActivity() != null && getActivity() instanceof ActivityEoaCart) {
                    EoaDataHandler.getInstance().applyApcCode(cartId, promoCode, (ActivityEoaCart) getActivity(), dataListener);
                }
            }

            @Override
            public void onCodeApplied(String promoCode, BigDecimal discount) {
                if (getActivity() != null && getActivity() instanceof ActivityEoaCart) {
                    ((ActivityEoaCart) getActivity()).fillTotalToPay(cart);
                    showCartApc(true);
                }
            }
        });
    }

    /**
     * Filters the insurance offers by contract length. A cash purchase, with no plan, keeps cash
     * offers of 0 or 12 months; a contract keeps contractual offers of 0 months or the equipment's
     * contract length, so "24" keeps 0 and 24 and drops 12. A length that does not parse is
     * rethrown only in staging builds; otherwise the list stays as built.
     */
    private void onChangeInsuranceClicked(View viewCartItem) {
        if (isLayoutInflaterInvalid() || getContext() == null)
            return;

        ParseProvider.EoaCartItem cartItem = (ParseProvider.EoaCartItem) viewCartItem.getTag();
        BottomSheetDialogInsurance sheet = new BottomSheetDialogInsurance(getContext());

        // display only coverage values matching the contract duration
        ArrayList<DeviceInsurance> eligibleInsurances = new ArrayList<>();
        if (cartItem.plan == null) {
            for (DeviceInsurance insurance : cart.cashInsurances) {
                if (insurance.getContractDuration() == 0 || insurance.getContractDuration() == 12)
                    eligibleInsurances.add(insurance);
            }
        } else {
            try {
                int contractDuration = Integer.parseInt(cartItem.equipment.contractDuration);
                for (DeviceInsurance insurance : cart.contractualInsurances) {
                    if (insurance.getContractDuration() == 0 || insurance.getContractDuration() == contractDuration)
                        eligibleInsurances.add(insurance);
                }
            } catch (Exception e) {
                if (Environment.STAGING)
                    throw e;
            }
        }

        // Plan presence picks the contractual mode, and missing terms text becomes an empty
        // string; a choice updates both the row and the cart.
        sheet.display((cartItem.plan != null), eligibleInsurances, cartItem.equipment.selectedInsurance, cart.insuranceTermsText == null ? "" : cart.insuranceTermsText, new BottomSheetDialogInsurance.IBottomSheetDialogDeviceInsurance() {
            @Override
            public void onSelected(DeviceInsurance insurance) {
                addInsuranceToCart(viewCartItem, cartItem, insurance);
            }

            @Override
            public void onCoverageDisplay(String url) {
                openBrowser(url);
            }

            @Override
            public void onDisclaimerDisplay() {
                // Loads the current profile on a new thread, then opens the protection terms
                // document from the main thread when the host is an ActionBarActivityBase.
                new Thread(() -> {
                    DataAccess.getInstance().getCurrentProfile();
                    handler.post(() -> {
                        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
                            String url = "https://insurance.telecom.example/sites/default/files/inline-files/Terms%20of%20Protection.pdf";
                            ((ActionBarActivityBase) getActivity()).openExternal(url);
                        }
                    });
                }).start();
            }

            @Override
            public void onDismissed() {

            }
        });
    }

    private boolean isForceInsurance(ParseProvider.EoaCartItem cartItem) {
        return false;
    }
}
