/*
 * Shows one digital gift card product, lets the user pick a store country and then a credit or
 * subscription variant, and hands the chosen voucher to the payment flow inherited from
 * ActivityBaseDgcPayment. onCreate binds views, reads the MSISDN, CATEGORY_ID and CARD_NAME
 * extras, and then loadDetails fetches the card details through DgcDataHandler. Based on which
 * country maps are non-empty, it builds two tabs with a two-page gallery, a single section with a
 * one-page gallery, or an out-of-stock state. Taps flow from the country rows to the variant rows
 * and then to showPay, which prices the pay bar and enables the button. The getVoucher* and
 * balance overrides then read the current tab's selections and cardDetails.
 */
package com.selnenia.vivabahrain.feature.digitalgiftcards;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager2.widget.ViewPager2;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.adapters.AdapterGalleryImages;
import com.selnenia.vivabahrain.element.BottomSheetPayWithMethod;
import com.selnenia.vivabahrain.feature.digitalgiftcards.base.ActivityBaseDgcPayment;
import com.selnenia.vivabahrain.feature.digitalgiftcards.data.DgcDataHandler;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalCardCountry;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalCardCountryVariant;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCardDetails;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCardVariant;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a separate store and variant selection for each tab, so switching tabs re-prices the pay
 * bar from that tab's own choice without clearing the other.
 */
public class ActivityDgcDetails extends ActivityBaseDgcPayment {

    /**
     * Filled from the launching intent's extras in initialize. selectedMsisdn and cardName are
     * passed to the details request, and selectedCardCategoryId is passed to the gallery adapter.
     */
    protected String selectedMsisdn = null;
    protected String selectedCardCategoryId = null;
    protected String cardName = null;
    /**
     * Null until the details callback in loadDetails runs. Tab switching, gallery building and the
     * pay getters all dereference it, so they depend on that callback having run first.
     */
    protected DigitalGiftCardDetails cardDetails = null;
    /**
     * Set when a country row is tapped. getVoucherStore reads the store matching selectedTab.
     */
    protected DigitalCardCountry selectedGiftCardsStore = null;
    protected DigitalCardCountry selectedSubscriptionsStore = null;
    /**
     * Reset to null whenever a new country is chosen on that tab, so a variant from the previous
     * country is never priced or paid for.
     */
    protected DigitalCardCountryVariant selectedGiftCard = null;
    protected DigitalCardCountryVariant selectedSubscription = null;
    /**
     * Decides which pair of store and variant fields the getVoucher* overrides read.
     */
    protected Tab selectedTab = Tab.GIFT_CARDS;
    /**
     * REGION UI COMPONENTS
     */
    private View viewPay;
    private View viewHeader;
    private View viewSubscriptions;
    private View viewGiftCards;
    private View viewTerms;
    private View clVariantTerms;
    private ImageView ivVariantTermsArrow;
    private TextView txtTermsText;
    private ViewPager2 vpGallery;
    private View viewTabs;
    private View txtTabGiftCards;
    private View txtTabGiftCardsSelected;
    private View txtTabSubscriptionsSelected;
    private View txtTabSubscriptions;
    private View llTabGiftCardsSelected;
    private View llTabSubscriptionsSelected;
    private View txtYourSelection;
    private View llSeperator;
    private TextView txtContinue;
    private LinearLayout llGalleryPointers;
    private ImageView ivGalleryPointer1;
    private ImageView ivGalleryPointer2;
    private NestedScrollView nsvScrollableContent;

    /**
     * ENDREGION UI COMPONENTS
     */
    /**
     * REGION DATA
     */
    private final HashMap<String, DigitalGiftCardVariant> mapVariantsTerms = new HashMap<>();

    /**
     * REGION ACTIVITY METHODS
     */
    @Override
    protected int getContentView() {
        return R.layout.activity_dgc_details;
    }

    @Override
    protected void onCreate() {
        // Requires all three extras that initialize reads. finish() is requested when the intent
        // is missing or lacks any of them.
        if (getIntent() == null || !getIntent().hasExtra("MSISDN") || !getIntent().hasExtra("CATEGORY_ID") || !getIntent().hasExtra("CARD_NAME"))
            finish();

        // Order matters: views must be bound before initialize wires listeners, and initialize
        // must read the extras before loadDetails uses selectedMsisdn and cardName.
        loadComponents();
        initialize();
        loadDetails();
    }

    private void loadComponents() {
        viewPay = findViewById(R.id.viewPay);
        viewHeader = findViewById(R.id.viewHeader);
        viewSubscriptions = findViewById(R.id.viewSubscriptions);
        viewGiftCards = findViewById(R.id.viewGiftCards);
        viewTerms = findViewById(R.id.viewTerms);
        // The three terms views are looked up inside viewTerms rather than the whole activity, so
        // their ids only need to be unique within that included section.
        clVariantTerms = viewTerms.findViewById(R.id.clVariantTerms);
        ivVariantTermsArrow = viewTerms.findViewById(R.id.ivVariantTermsArrow);
        txtTermsText = viewTerms.findViewById(R.id.txtVariantTermsText);

        llGalleryPointers = findViewById(R.id.llGalleryPointers);
        vpGallery = findViewById(R.id.vpGallery);
        ivGalleryPointer1 = findViewById(R.id.ivGalleryPointer1);
        ivGalleryPointer2 = findViewById(R.id.ivGalleryPointer2);

        txtTabGiftCards = findViewById(R.id.txtTabGiftCards);
        txtTabGiftCardsSelected = findViewById(R.id.txtTabGiftCardsSelected);

        txtTabSubscriptions = findViewById(R.id.txtTabSubscriptions);
        txtTabSubscriptionsSelected = findViewById(R.id.txtTabSubscriptionsSelected);

        llTabGiftCardsSelected = findViewById(R.id.llTabGiftCardsSelected);
        llTabSubscriptionsSelected = findViewById(R.id.llTabSubscriptionsSelected);

        viewTabs = findViewById(R.id.viewTabs);

        txtYourSelection = findViewById(R.id.txtYourSelection);
        llSeperator = findViewById(R.id.llSeperator);

        txtContinue = findViewById(R.id.txtContinue);

        nsvScrollableContent = findViewById(R.id.nsvScrollableContent);
    }

    /**
     * Sets up the toolbar, copies the intent extras into fields, attaches the terms and tab
     * listeners and puts the screen into its empty state. It also clears any child views already
     * present in the store, credit and subscription containers, so each container starts empty
     * before it is filled.
     */
    protected void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.dgc_details, true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }

        selectedMsisdn = getIntent().getStringExtra("MSISDN");
        selectedCardCategoryId = getIntent().getStringExtra("CATEGORY_ID");
        cardName = getIntent().getStringExtra("CARD_NAME");

        clVariantTerms.setOnClickListener(clickListenerVariantTerms);
        // resetUI hides every section and collapses the terms, so nothing shows until loadDetails
        // decides which layout applies.
        resetUI();
        txtTabSubscriptions.setOnClickListener(clickListenerTabSubscriptions);
        txtTabGiftCards.setOnClickListener(clickListenerTabGiftCards);

        TextView txtName = viewHeader.findViewById(R.id.txtName);
        txtName.setText(cardName);

        // The plain progress bar is hidden because displaySkeletons provides the loading state
        // instead.
        findViewById(R.id.pbLoading).setVisibility(View.GONE);

        ((LinearLayout) viewGiftCards.findViewById(R.id.llStore)).removeAllViews();
        ((LinearLayout) viewSubscriptions.findViewById(R.id.llStore)).removeAllViews();
        ((LinearLayout) viewGiftCards.findViewById(R.id.llCredit)).removeAllViews();
        ((LinearLayout) viewSubscriptions.findViewById(R.id.llSubscription)).removeAllViews();
    }

    /**
     * Builds a two-page gallery: page 0 is the gift card banner and page 1 is the subscription
     * banner. The tab logic and the variant image updates rely on these indexes. The page callback
     * is registered only here, because only this gallery has a second page to swipe to.
     */
    private void displayGiftCardsAndSubscriptionsGallery() {
        ArrayList<String> giftCardsImages = new ArrayList<>();
        giftCardsImages.add(cardDetails.getTopBannerGiftCards());
        giftCardsImages.add(cardDetails.getTopBannerSubscriptions());
        displayGallery(giftCardsImages);
        vpGallery.registerOnPageChangeCallback(onGalleryPageChanged);
    }

    private void displayGiftCardsGallery() {
        ArrayList<String> giftCardsImages = new ArrayList<>();
        giftCardsImages.add(cardDetails.getTopBannerGiftCards());
        displayGallery(giftCardsImages);
    }

    private void displaySubscriptionsGallery() {
        ArrayList<String> subscriptionsImages = new ArrayList<>();
        subscriptionsImages.add(cardDetails.getTopBannerSubscriptions());
        displayGallery(subscriptionsImages);
    }

    /**
     * Replaces the adapter each time it is called. The offscreen limit equals the image count so
     * every banner page stays built. Each caller passes one or two images, so the limit is at
     * least one, which ViewPager2 requires. With a single image the page pointers are hidden,
     * overriding the VISIBLE that hideSkeletons sets just before.
     */
    private void displayGallery(ArrayList<String> images) {
        AdapterGalleryImages adapterGalleryImages = new AdapterGalleryImages(selectedCardCategoryId, images, this);
        vpGallery.setOffscreenPageLimit(images.size());
        vpGallery.setAdapter(adapterGalleryImages);
        if (images.size() <= 1) {
            llGalleryPointers.setVisibility(View.INVISIBLE);
        }
        vpGallery.setBackground(null);
    }

    /**
     * Shows the shimmer placeholders for the header name, stock info and selection label while
     * details load. It also hides the page pointers until the real gallery decides whether they
     * are needed.
     */
    private void displaySkeletons() {
        SkeletonLayout skeletonStockInfo = viewHeader.findViewById(R.id.skeletonStockInfo);
        skeletonStockInfo.showSkeleton();

        SkeletonLayout skeletonName = viewHeader.findViewById(R.id.skeletonName);
        skeletonName.showSkeleton();

        SkeletonLayout skeletonYourSelection = findViewById(R.id.skeletonYourSelection);
        skeletonYourSelection.showSkeleton();

        llGalleryPointers.setVisibility(View.INVISIBLE);

        findViewById(R.id.viewDisclaimer).setVisibility(View.GONE);
    }

    /**
     * Reverses displaySkeletons. It makes the pointers visible again, and the display*Gallery call
     * that follows in loadDetails hides them when there is only one page.
     */
    protected void hideSkeletons() {
        SkeletonLayout skeletonStockInfo = viewHeader.findViewById(R.id.skeletonStockInfo);
        skeletonStockInfo.showOriginal();

        SkeletonLayout skeletonName = viewHeader.findViewById(R.id.skeletonName);
        skeletonName.showOriginal();

        SkeletonLayout skeletonYourSelection = findViewById(R.id.skeletonYourSelection);
        skeletonYourSelection.showOriginal();

        llGalleryPointers.setVisibility(View.VISIBLE);

        findViewById(R.id.viewDisclaimer).setVisibility(View.GONE);
    }

    @Override
    protected Intent getReceiptActivityIntent() {
        return new Intent(this, ActivityDgcReceipt.class);
    }

    @Override
    protected void resetUI() {
        vpGallery.setAdapter(null);

        viewGiftCards.setVisibility(View.GONE);
        viewSubscriptions.setVisibility(View.GONE);
        viewTabs.setVisibility(View.GONE);
        txtYourSelection.setVisibility(View.GONE);
        llSeperator.setVisibility(View.GONE);
        collapseVariantTerms();
        viewTerms.setVisibility(View.GONE);
        hidePay();
    }

    /**
     * Used when neither country map has entries. It swaps the header to the out-of-stock text and
     * icon and hides every selection section and the pay bar.
     */
    private void displayNoStock() {
        viewHeader.findViewById(R.id.txtAvailableNow).setVisibility(View.INVISIBLE);
        ((TextView) viewHeader.findViewById(R.id.txtInStock)).setText(R.string.dgc_out_of_stock);
        ((ImageView) viewHeader.findViewById(R.id.ivStockInfo)).setImageResource(R.drawable.ic_icon_ekyc3_outofstock);

        viewGiftCards.setVisibility(View.GONE);
        viewSubscriptions.setVisibility(View.GONE);
        viewTabs.setVisibility(View.GONE);
        txtYourSelection.setVisibility(View.GONE);
        llSeperator.setVisibility(View.GONE);
        llGalleryPointers.setVisibility(View.INVISIBLE);
        hidePay();
    }

    /**
     * Used when both maps have entries. Tabs replace the "your selection" label, both sections are
     * filled, both are reset so no variant row shows and pay is disabled, and the gift cards tab
     * is opened first.
     */
    private void displayGiftCardsAndSubscriptions() {
        viewTabs.setVisibility(View.VISIBLE);
        txtYourSelection.setVisibility(View.GONE);
        llSeperator.setVisibility(View.GONE);
        fillGiftCards();
        fillSubscriptions();

        resetGiftCardsSelection();
        resetSubscriptionsSelection();
        selectGiftCardsTab();
    }

    private void displayGiftCards() {
        viewTabs.setVisibility(View.GONE);
        txtYourSelection.setVisibility(View.VISIBLE);
        llSeperator.setVisibility(View.VISIBLE);
        fillGiftCards();

        resetGiftCardsSelection();
        selectGiftCardsTab();
    }

    private void displaySubscriptions() {
        viewTabs.setVisibility(View.GONE);
        txtYourSelection.setVisibility(View.VISIBLE);
        llSeperator.setVisibility(View.VISIBLE);
        fillSubscriptions();

        resetSubscriptionsSelection();
        selectSubscriptionsTab();
    }

    /**
     * Adds one row per entry in the gift country map. The key is shown as the label and the
     * DigitalCardCountry is stored as the tag of the row's clInfo, which the click listener casts
     * back. Rows follow HashMap iteration order, not any sorted order.
     */
    private void fillGiftCards() {
        HashMap<String, DigitalCardCountry> giftCards = cardDetails.getMapGiftCountries();
        LinearLayout llStore = viewGiftCards.findViewById(R.id.llStore);
        llStore.removeAllViews();
        for (Map.Entry<String, DigitalCardCountry> entry : giftCards.entrySet()) {
            View viewCountry = getLayoutInflater().inflate(R.layout.item_dgc_country, null);

            ImageView ivCountry = viewCountry.findViewById(R.id.ivCountry);
            Picasso.get().load(entry.getValue().getImage()).fit().into(ivCountry);

            TextView txtCountryValue = viewCountry.findViewById(R.id.txtCountryValue);
            txtCountryValue.setText(entry.getKey());

            View clInfo = viewCountry.findViewById(R.id.clInfo);
            clInfo.setTag(entry.getValue());

            // Every new row starts unselected, which also attaches the click listener that opens
            // that country's credit variants.
            unselectOption(viewCountry, clickListenerCountryCredit);

            llStore.addView(viewCountry);
        }
    }

    /**
     * Replaces the credit row with one option per card in the country's list. The variant is kept
     * in each clInfo tag. It then shows the credit label and scroller that resetGiftCardsSelection
     * had hidden.
     */
    private void fillGiftCardCountryVariants(DigitalCardCountry country) {
        ArrayList<DigitalCardCountryVariant> cardVariants = country.getCards();
        LinearLayout llCredit = viewGiftCards.findViewById(R.id.llCredit);
        llCredit.removeAllViews();

        for (DigitalCardCountryVariant cardVariant : cardVariants) {
            View viewCredit = getLayoutInflater().inflate(R.layout.item_dgc_credit, null);

            TextView txtCreditValue = viewCredit.findViewById(R.id.txtCreditValue);
            txtCreditValue.setText(cardVariant.getValue());

            View clInfo = viewCredit.findViewById(R.id.clInfo);
            clInfo.setTag(cardVariant);

            unselectOption(viewCredit, clickListenerCredit);

            llCredit.addView(viewCredit);
        }

        viewGiftCards.findViewById(R.id.txtCredit).setVisibility(View.VISIBLE);
        viewGiftCards.findViewById(R.id.hsvCredit).setVisibility(View.VISIBLE);
        viewGiftCards.setVisibility(View.VISIBLE);
    }

    /**
     * Same pattern as fillGiftCards, but for the subscription country map. Its rows open
     * subscription variants instead.
     */
    private void fillSubscriptions() {
        HashMap<String, DigitalCardCountry> subscriptions = cardDetails.getMapSubscriptionCountries();
        LinearLayout llStore = viewSubscriptions.findViewById(R.id.llStore);
        llStore.removeAllViews();
        for (Map.Entry<String, DigitalCardCountry> entry : subscriptions.entrySet()) {
            View viewCountry = getLayoutInflater().inflate(R.layout.item_dgc_country, null);

            ImageView ivCountry = viewCountry.findViewById(R.id.ivCountry);
            Picasso.get().load(entry.getValue().getImage()).fit().into(ivCountry);

            TextView txtCountryValue = viewCountry.findViewById(R.id.txtCountryValue);
            txtCountryValue.setText(entry.getKey());

            View clInfo = viewCountry.findViewById(R.id.clInfo);
            clInfo.setTag(entry.getValue());

            unselectOption(viewCountry, clickListenerCountrySubscription);

            llStore.addView(viewCountry);
        }
    }

    /**
     * Same pattern as fillGiftCardCountryVariants, but fills the subscription row and shows its
     * label and scroller.
     */
    private void fillSubscriptionCountryVariants(DigitalCardCountry country) {
        ArrayList<DigitalCardCountryVariant> cardVariants = country.getCards();
        LinearLayout llSubscription = viewSubscriptions.findViewById(R.id.llSubscription);
        llSubscription.removeAllViews();

        for (DigitalCardCountryVariant cardVariant : cardVariants) {
            View viewSubscription = getLayoutInflater().inflate(R.layout.item_dgc_subscription, null);

            TextView txtSubscriptionValue = viewSubscription.findViewById(R.id.txtSubscriptionValue);
            txtSubscriptionValue.setText(cardVariant.getValue());

            View clInfo = viewSubscription.findViewById(R.id.clInfo);
            clInfo.setTag(cardVariant);

            unselectOption(viewSubscription, clickListenerSubscription);

            llSubscription.addView(viewSubscription);
        }

        viewSubscriptions.findViewById(R.id.txtSubscription).setVisibility(View.VISIBLE);
        viewSubscriptions.findViewById(R.id.hsvSubscription).setVisibility(View.VISIBLE);
        viewSubscriptions.setVisibility(View.VISIBLE);
    }

    /**
     * Unselects every gift country row and hides the credit variants. It also disables the pay
     * button, so pay stays off until a new variant is picked.
     */
    private void resetGiftCardsSelection() {
        LinearLayout llStore = viewGiftCards.findViewById(R.id.llStore);
        for (int i = 0; i < llStore.getChildCount(); i++) {
            unselectOption(llStore.getChildAt(i), clickListenerCountryCredit);
        }
        viewGiftCards.findViewById(R.id.txtCredit).setVisibility(View.GONE);
        viewGiftCards.findViewById(R.id.hsvCredit).setVisibility(View.GONE);

        disableButtonPay();
    }

    private void resetSubscriptionsSelection() {
        LinearLayout llStore = viewSubscriptions.findViewById(R.id.llStore);
        for (int i = 0; i < llStore.getChildCount(); i++) {
            unselectOption(llStore.getChildAt(i), clickListenerCountrySubscription);
        }
        viewSubscriptions.findViewById(R.id.txtSubscription).setVisibility(View.GONE);
        viewSubscriptions.findViewById(R.id.hsvSubscription).setVisibility(View.GONE);

        disableButtonPay();
    }

    /**
     * Unselects every credit variant row and collapses the terms text. It is called before the
     * tapped row is selected, so the new selection survives.
     */
    private void resetGiftCardVariantsSelection() {
        LinearLayout llCredit = viewGiftCards.findViewById(R.id.llCredit);
        for (int i = 0; i < llCredit.getChildCount(); i++) {
            unselectOption(llCredit.getChildAt(i), clickListenerCredit);
        }
        collapseVariantTerms();
    }

    private void resetSubscriptionVariantsSelection() {
        LinearLayout llSubscription = viewSubscriptions.findViewById(R.id.llSubscription);
        for (int i = 0; i < llSubscription.getChildCount(); i++) {
            unselectOption(llSubscription.getChildAt(i), clickListenerSubscription);
        }
        collapseVariantTerms();
    }

    /**
     * Expects the option's root view, since it finds the selector and clInfo by id beneath it.
     * Removing the click listener makes an already selected option ignore further taps.
     */
    private void selectOption(View optionView) {
        optionView.findViewById(R.id.ivSelector).setVisibility(View.VISIBLE);
        optionView.findViewById(R.id.ivSelectorTick).setVisibility(View.VISIBLE);
        optionView.findViewById(R.id.clInfo).setBackgroundResource(R.drawable.shape_selectable_selected);
        optionView.findViewById(R.id.clInfo).setOnClickListener(null);
    }

    /**
     * Restores the unselected look and re-attaches the given listener. Callers pass the listener
     * that matches the row type (country or variant, gift or subscription).
     */
    private void unselectOption(View optionView, View.OnClickListener clickListenerOption) {
        optionView.findViewById(R.id.ivSelector).setVisibility(View.GONE);
        optionView.findViewById(R.id.ivSelectorTick).setVisibility(View.GONE);
        optionView.findViewById(R.id.clInfo).setBackgroundResource(R.drawable.ripple_selectable);
        optionView.findViewById(R.id.clInfo).setOnClickListener(clickListenerOption);
    }

    private void selectGiftCardsTab() {
        selectedTab = Tab.GIFT_CARDS;

        txtTabGiftCardsSelected.setVisibility(View.VISIBLE);
        txtTabGiftCards.setVisibility(View.GONE);

        txtTabSubscriptions.setVisibility(View.VISIBLE);
        txtTabSubscriptionsSelected.setVisibility(View.GONE);

        llTabGiftCardsSelected.setVisibility(View.VISIBLE);
        llTabSubscriptionsSelected.setVisibility(View.INVISIBLE);

        viewGiftCards.setVisibility(View.VISIBLE);
        viewSubscriptions.setVisibility(View.GONE);

        // Only the two-page gallery needs syncing. The callback is removed while the page is
        // changed in code, because onPageSelected would otherwise call selectGiftCardsTab again.
        // Because the callback is off, the pointer images are set by hand.
        if (cardDetails.hasBothGiftCardsAndSubscriptions() && vpGallery.getCurrentItem() != 0) {
            vpGallery.unregisterOnPageChangeCallback(onGalleryPageChanged);
            vpGallery.setCurrentItem(0, true);
            ivGalleryPointer1.setImageResource(R.drawable.shape_gallery_pointer_selected);
            ivGalleryPointer2.setImageResource(R.drawable.shape_gallery_pointer_not_selected);
            vpGallery.registerOnPageChangeCallback(onGalleryPageChanged);
        }

        // Re-prices the pay bar for this tab. With no variant chosen the price is zero, which
        // disables pay.
        showPay(selectedGiftCard == null ? BigDecimal.ZERO : selectedGiftCard.getPrice(), false);
    }

    private void selectSubscriptionsTab() {
        selectedTab = Tab.SUBSCRIPTIONS;

        txtTabGiftCardsSelected.setVisibility(View.GONE);
        txtTabGiftCards.setVisibility(View.VISIBLE);

        txtTabSubscriptions.setVisibility(View.GONE);
        txtTabSubscriptionsSelected.setVisibility(View.VISIBLE);

        llTabGiftCardsSelected.setVisibility(View.INVISIBLE);
        llTabSubscriptionsSelected.setVisibility(View.VISIBLE);

        viewGiftCards.setVisibility(View.GONE);
        viewSubscriptions.setVisibility(View.VISIBLE);

        // Mirrors the gift cards tab, moving the gallery to page 1 with the page callback detached
        // so this tab is not reselected.
        if (cardDetails.hasBothGiftCardsAndSubscriptions() && vpGallery.getCurrentItem() != 1) {
            vpGallery.unregisterOnPageChangeCallback(onGalleryPageChanged);
            vpGallery.setCurrentItem(1, true);
            ivGalleryPointer2.setImageResource(R.drawable.shape_gallery_pointer_selected);
            ivGalleryPointer1.setImageResource(R.drawable.shape_gallery_pointer_not_selected);
            vpGallery.registerOnPageChangeCallback(onGalleryPageChanged);
        }

        showPay(selectedSubscription == null ? BigDecimal.ZERO : selectedSubscription.getPrice(), false);
    }

    private void hidePay() {
        viewPay.setVisibility(View.GONE);
    }

    /**
     * Total = price + price × Environment.VAT, set to 3 decimals with RoundingMode.UP, which
     * rounds away from zero. For example, if VAT were 0.1, a price of 5 gives 5.5000, which
     * becomes 5.500; a raw 1.2341 would become 1.235. The button is enabled only when the price is
     * above zero. Every call in this class passes false, so the period label stays hidden.
     */
    private void showPay(BigDecimal price, boolean isSubscription) {
        viewPay.setVisibility(View.VISIBLE);
        View txtPlanPricePeriod = viewPay.findViewById(R.id.txtPlanPricePeriod);
        txtPlanPricePeriod.setVisibility(isSubscription ? View.VISIBLE : View.GONE);
        BigDecimal totalAmount = price.add(price.multiply(Environment.VAT)).setScale(3, RoundingMode.UP);
        TextView txtPlanPriceValue = viewPay.findViewById(R.id.txtPlanPriceValue);
        // Trailing zeros are stripped before formatting, so 5.500 reaches
        // Environment.formatBigDecimal as 5.5.
        txtPlanPriceValue.setText(Environment.formatBigDecimal(totalAmount.stripTrailingZeros(), 3).toPlainString());
        if (price.doubleValue() > 0) {
            enableButtonPay();
        } else
            disableButtonPay();
    }

    /**
     * A tag of 0 marks the button as disabled, and null marks it as enabled. Removing the listener
     * is what actually blocks the tap.
     */
    private void disableButtonPay() {
        txtContinue.setBackgroundResource(R.drawable.button_disabled);
        txtContinue.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        txtContinue.setTag(0);
        txtContinue.setOnClickListener(null);
    }

    private void enableButtonPay() {
        txtContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
        txtContinue.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
        txtContinue.setTag(null);
        txtContinue.setOnClickListener(clickListenerPay);
    }

    private void scrollToBottom(View view, int delay) {
        // Posted with a delay so the scroll target's layout, including views just made visible, is
        // measured before the scroll starts. The scroll goes to the view's bottom over 500 ms.
        nsvScrollableContent.postDelayed(() -> nsvScrollableContent.smoothScrollTo(0, view.getBottom(), 500), delay);
    }
    /**
     * REGION UI METHODS
     */
    private void showTermsView(String terms) {
        // The text is always updated. The scroll is applied only when the section goes from
        // hidden to shown.
        txtTermsText.setText(Environment.fromHtml(terms));
        if (viewTerms.getVisibility() != View.VISIBLE) {
            viewTerms.setVisibility(View.VISIBLE);
            scrollToBottom(viewTerms, 300);
        }
    }

    /**
     * A tag of 1 marks the terms as expanded. clickListenerVariantTerms reads this tag to decide
     * whether to expand or collapse.
     */
    private void expandVariantTerms() {
        clVariantTerms.setTag(1);
        txtTermsText.setVisibility(View.VISIBLE);
        ivVariantTermsArrow.setImageResource(R.drawable.ic_icon_bn_arrow_up_pink);

        scrollToBottom(viewTerms, 300);
    }

    private void collapseVariantTerms() {
        // Does nothing when the text is already hidden, so repeated resets leave the arrow and tag
        // as they are.
        if (txtTermsText.getVisibility() != View.GONE) {
            clVariantTerms.setTag(null);
            txtTermsText.setVisibility(View.GONE);
            ivVariantTermsArrow.setImageResource(R.drawable.ic_icon_bn_arrow_down_pink);
        }
    }
    /**
     * ENDREGION UI METHODS
     */
    /**
     * REGION DETAILS METHODS
     */
    @Override
    protected void loadDetails() {
        // Skeletons show immediately, and the rest runs after the background thread has built the
        // terms map.
        displaySkeletons();

        new Thread(() -> {
            // The optional VARIANTS extra provides the terms text for each variant, keyed by
            // product id. A later entry with the same product id replaces an earlier one.
            ArrayList<DigitalGiftCardVariant> variants = getIntent().getParcelableArrayListExtra("VARIANTS");
            mapVariantsTerms.clear();
            if (variants != null) {
                for (DigitalGiftCardVariant variant : variants) {
                    mapVariantsTerms.remove(variant.getProductId());
                    mapVariantsTerms.put(variant.getProductId(), variant);
                }
            }

            // The details request and all view updates are handed to the inherited handler rather
            // than done on the worker thread.
            handler.post(() -> {
                DgcDataHandler.getInstance().getDigitalGiftCardDetails(selectedMsisdn, cardName, this, (details, error) -> {
                    hideSkeletons();
                    // Starts with a zero price, so the pay bar is visible but disabled until a
                    // variant is picked.
                    showPay(BigDecimal.ZERO, false);
                    cardDetails = details;
                    // Picks the layout from which maps have entries: both maps give tabs and a
                    // two-page gallery, one map gives that single section and its banner, and
                    // neither gives the out-of-stock state.
                    if (!cardDetails.getMapGiftCountries().isEmpty() && !cardDetails.getMapSubscriptionCountries().isEmpty()) {
                        displayGiftCardsAndSubscriptions();
                        displayGiftCardsAndSubscriptionsGallery();
                    } else if (!cardDetails.getMapGiftCountries().isEmpty()) {
                        displayGiftCards();
                        displayGiftCardsGallery();
                    } else if (!cardDetails.getMapSubscriptionCountries().isEmpty()) {
                        displaySubscriptions();
                        displaySubscriptionsGallery();
                    } else {
                        displayNoStock();
                    }
                });
            });
        }).start();
    }
    /**
     * ENDREGION
     */
    /**
     * REGION PAY METHODS
     */
    @Override
    protected BigDecimal getVoucherPrice() {
        // Pay is enabled only through showPay with a positive price taken from the current tab's
        // selected variant. So when the pay flow calls these getters, that tab's variant and store
        // are set.
        return selectedTab.equals(Tab.GIFT_CARDS) ? selectedGiftCard.getPrice() : selectedSubscription.getPrice();
    }

    @Override
    protected String getVoucherName() {
        return cardName;
    }

    @Override
    protected String getVoucherId() {
        return selectedTab.equals(Tab.GIFT_CARDS) ? selectedGiftCard.getId() : selectedSubscription.getId();
    }

    @Override
    protected String getVoucherValue() {
        return selectedTab.equals(Tab.GIFT_CARDS) ? selectedGiftCard.getValue() : selectedSubscription.getValue();
    }

    @Override
    protected String getVoucherLabel() {
        return selectedTab.equals(Tab.GIFT_CARDS) ? getString(R.string.dgc_receipt_voucher_credit) : getString(R.string.dgc_receipt_voucher_subscription);
    }

    @Override
    protected String getVoucherStore() {
        return selectedTab.equals(Tab.GIFT_CARDS) ? selectedGiftCardsStore.getName() : selectedSubscriptionsStore.getName();
    }

    @Override
    protected String getSelectedMsisdn() {
        return selectedMsisdn;
    }

    @Override
    protected String getDefaultPaymentMethod() {
        // Defaults to saved cards when cardDetails lists any payment methods, otherwise to a new
        // credit card.
        return !cardDetails.getPaymentMethods().isEmpty() ? "saved_cc" : "credit_card";
    }

    @Override
    protected BigDecimal getCreditBalance(String creditType) {
        // Compared ignoring case: "prepaid_balance" gives the prepaid balance, and any other type
        // gives the available credit limit.
        if (creditType.equalsIgnoreCase("prepaid_balance")) {
            return cardDetails.getPrepaidCurrentBalance();
        } else {
            return cardDetails.getAvailableCreditLimit();
        }
    }

    @Override
    protected BottomSheetPayWithMethod.BillBalancePay getBalanceBillPayState() {
        String serviceType = cardDetails.getServiceType();
        // Postpaid lines pay on the bill. Other lines can pay from their balance only when the
        // service package is "voice", and otherwise the option is unavailable. Both comparisons
        // ignore case.
        if (serviceType.equalsIgnoreCase("postpaid"))
            return BottomSheetPayWithMethod.BillBalancePay.BILL;
        else if (cardDetails.getServicePackage().equalsIgnoreCase("voice")) {
            return BottomSheetPayWithMethod.BillBalancePay.BALANCE;
        } else {
            return BottomSheetPayWithMethod.BillBalancePay.NOT_AVAILABLE;
        }
    }

    @Override
    protected boolean isTrusted() {
        return cardDetails.isTrusted();
    }

    @Override
    protected ArrayList<PaymentMethod> getPaymentMethods() {
        return cardDetails.getPaymentMethods();
    }
    /**
     * ENDREGION PAY METHODS
     */
    /**
     * REGION LISTENERS
     */
    private final ViewPager2.OnPageChangeCallback onGalleryPageChanged = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Swiping is only wired in the two-page gallery, so page 0 maps to the gift cards tab
            // and any other page maps to the subscriptions tab.
            if (position == 0) {
                ivGalleryPointer1.setImageResource(R.drawable.shape_gallery_pointer_selected);
                ivGalleryPointer2.setImageResource(R.drawable.shape_gallery_pointer_not_selected);
                selectGiftCardsTab();
            } else {
                ivGalleryPointer1.setImageResource(R.drawable.shape_gallery_pointer_not_selected);
                ivGalleryPointer2.setImageResource(R.drawable.shape_gallery_pointer_selected);
                selectSubscriptionsTab();
            }
        }
    };

    /**
     * The tag set by expandVariantTerms tells the listener whether the terms are open. A null tag
     * means collapsed, so the tap expands them.
     */
    private final View.OnClickListener clickListenerVariantTerms = view -> {
        if (view.getTag() == null)
            expandVariantTerms();
        else
            collapseVariantTerms();
    };

    /**
     * The handler runs on the next main-looper pass instead of inside the click dispatch. The
     * tapped view is clInfo, and its tag carries the country set in fillGiftCards.
     */
    private final View.OnClickListener clickListenerCountryCredit = view -> new Handler(Looper.getMainLooper()).postDelayed(() -> onSelectGiftCardCountry(view, (DigitalCardCountry) view.getTag()), 0);

    private final View.OnClickListener clickListenerCountrySubscription = view -> new Handler(Looper.getMainLooper()).postDelayed(() -> onSelectSubscriptionsCountry(view, (DigitalCardCountry) view.getTag()), 0);

    /**
     * The tag cast here is the DigitalCardCountryVariant stored by fillGiftCardCountryVariants.
     */
    private final View.OnClickListener clickListenerCredit = view -> new Handler(Looper.getMainLooper()).postDelayed(() -> onSelectCountryCreditVariant(view, (DigitalCardCountryVariant) view.getTag()), 0);

    private final View.OnClickListener clickListenerSubscription = view -> new Handler(Looper.getMainLooper()).postDelayed(() -> onSelectCountrySubscriptionVariant(view, (DigitalCardCountryVariant) view.getTag()), 0);

    private final View.OnClickListener clickListenerTabSubscriptions = view -> selectSubscriptionsTab();

    private final View.OnClickListener clickListenerTabGiftCards = view -> selectGiftCardsTab();

    /**
     * Order matters: the reset unselects all rows, hides the old variants and disables pay. Only
     * then is the tapped row selected, which reaches the row root through clInfo's parent. Its
     * variants are filled and the view scrolls to them.
     */
    private void onSelectGiftCardCountry(View view, DigitalCardCountry country) {
        selectedGiftCardsStore = country;
        selectedGiftCard = null;
        resetGiftCardsSelection();
        selectOption((View) view.getParent());
        fillGiftCardCountryVariants(selectedGiftCardsStore);
        scrollToBottom(viewGiftCards.findViewById(R.id.hsvCredit), 0);
    }

    /**
     * Same order as onSelectGiftCardCountry, applied to the subscriptions section.
     */
    private void onSelectSubscriptionsCountry(View view, DigitalCardCountry country) {
        selectedSubscriptionsStore = country;
        selectedSubscription = null;
        resetSubscriptionsSelection();
        selectOption((View) view.getParent());
        fillSubscriptionCountryVariants(selectedSubscriptionsStore);
        scrollToBottom(viewSubscriptions.findViewById(R.id.hsvSubscription), 0);
    }

    /**
     * Pricing happens first and enables pay when the price is above zero. The reset then collapses
     * the terms before the tapped row is marked. The chosen variant's image replaces gallery page
     * 0, which is the gift card banner in both gallery layouts.
     */
    private void onSelectCountryCreditVariant(View view, DigitalCardCountryVariant variant) {
        selectedGiftCard = variant;
        showPay(selectedGiftCard.getPrice(), false);
        resetGiftCardVariantsSelection();
        selectOption((View) view.getParent());
        if (vpGallery.getAdapter() != null) {
            if (vpGallery.getAdapter() instanceof AdapterGalleryImages) {
                ((AdapterGalleryImages) vpGallery.getAdapter()).updateImage(0, selectedGiftCard.getImage());
            }
        }
        // The terms section shows only when the VARIANTS map has an entry for this variant id with
        // non-blank terms; otherwise it is hidden.
        DigitalGiftCardVariant detailedVariant = mapVariantsTerms.get(selectedGiftCard.getId());
        if (detailedVariant != null && detailedVariant.getTerms() != null && !detailedVariant.getTerms().trim().isEmpty()) {
            showTermsView(detailedVariant.getTerms());
        } else {
            viewTerms.setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors onSelectCountryCreditVariant. The subscription banner is page 1 in the two-page
     * gallery and page 0 when subscriptions are the only section.
     */
    private void onSelectCountrySubscriptionVariant(View view, DigitalCardCountryVariant variant) {
        selectedSubscription = variant;
        showPay(selectedSubscription.getPrice(), false);
        resetSubscriptionVariantsSelection();
        selectOption((View) view.getParent());
        if (vpGallery.getAdapter() != null) {
            if (vpGallery.getAdapter() instanceof AdapterGalleryImages) {
                ((AdapterGalleryImages) vpGallery.getAdapter()).updateImage(cardDetails.hasBothGiftCardsAndSubscriptions() ? 1 : 0, selectedSubscription.getImage());
            }
        }
        DigitalGiftCardVariant detailedVariant = mapVariantsTerms.get(selectedSubscription.getId());
        if (detailedVariant != null && detailedVariant.getTerms() != null && !detailedVariant.getTerms().trim().isEmpty()) {
            showTermsView(detailedVariant.getTerms());
        } else {
            viewTerms.setVisibility(View.GONE);
        }
    }

    /**
     * ENDREGION LISTENERS
     */
    public enum Tab {
        /**
         * GIFT_CARDS is the starting value of selectedTab. Each select*Tab method sets the tab
         * again, so the getters follow whichever section is showing.
         */
        GIFT_CARDS,
        SUBSCRIPTIONS
    }
}
