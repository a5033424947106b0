/*
 * Renders a shop homepage from an EoaHomepageData object fetched through the EoaDataHandler
 * singleton, and turns taps on its cards into navigation and analytics. loadData starts the
 * request with this fragment as the progress handler, so onProgress stamps lastCallTimeMs, drops
 * any error overlay and shows skeleton placeholders; the success callback then fills the sections
 * in three delayed batches. Each show method inflates one child view per model item, stores the
 * item as that view's tag and attaches a shared listener, which reads the tag back and calls an
 * on...Clicked handler that opens a screen through the host activity and records a Segment event.
 * A pending deep-link target, taken from the fragment arguments or from update, is consumed by
 * checkAutoOpenPages and reset to MAIN. The banner autoscroll runnable and the cart-count listener
 * on the singleton are set up here and released in onDestroyView.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.homepage.fragment;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.ActivityMainScreenBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.digitalgiftcards.ActivityDgc;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceCategory;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceConfiguration;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaCart;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaDeviceConfig;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaPlans;
import com.selnenia.vivabahrain.feature.eshoponapp.activatesim.ActivityActivateSimTutorial;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.ActivityEoaFeaturedPlans;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.ActivityEoaQuickAccess;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.adapter.AdapterEoaTopBanners;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.data.EoaHomepageData;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopCategory;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopDigitalCard;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopEntertainment;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopFeaturedPlan;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopQuickAccess;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopQuickService;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopTopBanner;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopTopBrand;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopTrendingDevice;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopWow;
import com.selnenia.vivabahrain.feature.eshoponapp.revamp.productlisting.ActivityProductListing;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;
import com.selnenia.vivabahrain.lib.ViewPagerWrapContent;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.google.android.material.imageview.ShapeableImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements IEkycApiHandler so EoaDataHandler can report progress and errors of the homepage
 * request back to it; the root view v and vivaProfile used below are not declared in this class
 * and are inherited.
 */
public class FragmentEoaHomepage extends FragmentBase implements IEkycApiHandler {

    /**
     * Deep-link destinations. Ordinals are read straight from an int (the "target" argument or
     * update metadata) via values()[n], so reordering these constants changes which screen a given
     * number opens, and a number outside 0..3 throws ArrayIndexOutOfBoundsException; MAIN, ordinal
     * 0, opens nothing.
     */
    public enum ViewState {
        MAIN,
        DEVICE_LISTING,
        CART,
        DEVICE_CONFIG
    }

    /**
     * One-shot target: checkAutoOpenPages acts on it once and then sets it back to MAIN, so a
     * later refresh or update without metadata does not reopen the same screen.
     */
    protected ViewState viewStateTarget = ViewState.MAIN;
    /**
     * Non-null exactly while the major error overlay is attached to the root view (set in
     * displayMajorError, cleared in removeMajorError); refreshIfNeeded reloads whenever it is
     * non-null.
     */
    protected View viewErrorMajor = null;

    // region:: ====================== Views =============================
    protected View viewGuestTopBanners;
    /**
     * Section containers are looked up once in loadComponents; every show method and showSkeletons
     * dereferences them, so loadComponents must run before any data or progress callback arrives.
     */
    protected View viewGuestQuickServices;
    protected View viewTrendingDevices;
    protected View viewQuickAccess1;
    protected View viewQuickAccess2;
    protected View viewCategories;
    protected View viewEntertainment;
    protected View viewWowDeals;
    protected View viewTopBrands;
    protected View viewFeaturedPlans;
    protected View viewDgc;

    /**
     * Holds one inflated pointer view per top banner, in banner order; adjustTopBannersPointers
     * indexes its children by page position.
     */
    protected LinearLayout llEoaGuestTopBannersPointers;
    // endregion

    protected long lastCallTimeMs = 0;
    /**
     * Discount value from the last successful load, null before then; onActionLink appends it to
     * "simselfactivation" links, and the activate-SIM and view-all screens receive it as an extra.
     */
    protected String selfActivationSimDiscount = null;

    // region:: ================= Listener ======================
    private final View.OnClickListener clickListenerCart = v -> onCartClicked();
    /**
     * Each item listener casts the clicked view's tag back to its model type, so the matching
     * display or show method must set that tag on the same view the listener is attached to; a
     * missing tag reaches the handler as null.
     */
    private final View.OnClickListener clickListenerDevice = v -> onDeviceClicked((ShopTrendingDevice) v.getTag());
    private final View.OnClickListener clickListenerTopBanner = v -> onTopBannerClicked((ShopTopBanner) v.getTag());
    private final View.OnClickListener clickListenerQuickAccess1Link = v -> onQuickAccess1LinkClicked((ShopQuickAccess) v.getTag());
    private final View.OnClickListener clickListenerQuickAccess2Link = v -> onQuickAccess2LinkClicked((ShopQuickAccess) v.getTag());
    private final View.OnClickListener clickListenerCategory = v -> onCategoryClicked((ShopCategory) v.getTag());
    private final View.OnClickListener clickListenerEntertainment = v -> onEntertainmentLinkClicked((ShopEntertainment) v.getTag());
    private final View.OnClickListener clickListenerWowDeal = v -> onWowDealClicked((ShopWow) v.getTag());
    private final View.OnClickListener clickListenerTopBrand = v -> onBrandClicked((ShopTopBrand) v.getTag());
    private final View.OnClickListener clickListenerQuickService = v -> onQuickServiceClicked((ShopQuickService) v.getTag());
    private final View.OnClickListener clickListenerFeaturedPlan = v -> onFeaturedPlanClicked((ShopFeaturedPlan) v.getTag());
    /**
     * onLoginClicked is empty in this class, so this listener does nothing unless a subclass
     * overrides it.
     */
    protected final View.OnClickListener clickListenerLogin = v -> onLoginClicked();
    protected final View.OnClickListener clickListenerViewAllDgc = v -> onViewAllDgcClicked();
    protected final View.OnClickListener clickListenerDgc = v -> onDgcClick((ShopDigitalCard) v.getTag());
    protected final View.OnClickListener clickListenerViewAllQuickAccess = v -> onViewAllQuickAccessClick();
    protected final View.OnClickListener clickListenerViewAllFeaturedPlans = v -> onViewAllFeaturedPlansClick();

    /**
     * Keeps the banner pointer row in step with the pager; only page selection does any work,
     * scroll progress and scroll state changes are ignored.
     */
    private final ViewPager.OnPageChangeListener pageChangeListenerTopBanners = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (isLayoutInflaterInvalid()) return;
            // The raw page index may exceed the number of banners; adjustTopBannersPointers wraps
            // it onto a pointer.
            adjustTopBannersPointers(position);
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Main-looper handler shared by every banner autoscroll run, so removing callbacks through it
     * in showTopBanners and onDestroyView stops the single active loop.
     */
    private final Handler loopHandler = new Handler(Looper.getMainLooper());
    /**
     * The currently scheduled autoscroll task; replaced on each showTopBanners call with more than
     * one banner and nulled in onDestroyView.
     */
    private Runnable loopRunnable = null;
    // endregion ======================= end of listener===================

    @Override
    protected int getContentView() {
        // Records a Segment screen view each time the base class asks for the layout, before
        // returning it.
        if (getActivity() != null) {
            Analytics.with(getActivity()).screen("Navi - Online Shop");
        }
        return R.layout.fragment_eoa_homepage;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    // region:: ===================== Initialize ============================

    @Override
    protected void onInitialize(@Nullable Bundle savedInstanceState) {
        // The toolbar title is set only when the host activity is an ActionBarActivityBase; other
        // hosts keep their own title.
        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
            ((ActionBarActivityBase) getActivity()).setToolbarTitle(R.string.eoa_title);
        }

        String targetUrl = null;
        // Bundle.getInt returns 0 for a missing "target" key, which maps to MAIN, so a fragment
        // created without that key opens nothing automatically.
        if (getArguments() != null) {
            this.viewStateTarget = ViewState.values()[getArguments().getInt("target")];

            targetUrl = getArguments().getString("target_url", null);
            // A URL without a query string is dropped: "devices?cat=c1" is kept, "devices" becomes
            // null, and checkAutoOpenPages then falls back to the unfiltered listing for
            // DEVICE_LISTING and opens nothing for DEVICE_CONFIG.
            if (targetUrl != null && !targetUrl.contains("?")) targetUrl = null;
        }
        // Must precede the lines below, which read viewGuestTopBanners and the other section
        // fields it assigns.
        loadComponents();

        hideProgress();

        LinearLayout llContent = v.findViewById(R.id.llContent);
        LayoutTransition layoutTransition = llContent.getLayoutTransition();
        // Lets the content column animate size changes of its children, so sections appearing in
        // the staggered batches of loadData resize smoothly instead of jumping.
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);

        v.findViewById(R.id.ivCart).setOnClickListener(clickListenerCart);
        // Badge stays hidden until the cart listener or a successful load reports pending items.
        v.findViewById(R.id.ivCartItems).setVisibility(View.GONE);

        // initialize view-pager listener
        ((ViewPagerWrapContent) viewGuestTopBanners.findViewById(R.id.vpEoaBanners)).addOnPageChangeListener(pageChangeListenerTopBanners);
        ((ViewPagerWrapContent) viewGuestTopBanners.findViewById(R.id.vpEoaBanners)).setScrollDuration(400);

        // Registers on the shared singleton a callback that reads this fragment's root view;
        // onDestroyView sets it back to null so the singleton stops touching a destroyed view. The
        // badge shows for any pending count above zero.
        EoaDataHandler.getInstance().setListenerCartItems(() -> {
            if (EoaDataHandler.getInstance().getCartPendingItems() > 0) {
                v.findViewById(R.id.ivCartItems).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.ivCartItems).setVisibility(View.GONE);
            }
        });

        // checkAutoOpenPages runs straight after the request is started, not after it finishes, so
        // deep-link navigation does not wait for the homepage data.
        loadData();
        checkAutoOpenPages(targetUrl);
    }

    /**
     * Cancels the banner autoscroll and detaches the cart listener; the delayed section batches
     * posted by loadData are not cancelled here and rely on the guards at the top of each show
     * method.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.loopRunnable != null) {
            loopHandler.removeCallbacks(this.loopRunnable);
            this.loopRunnable = null;
        }
        EoaDataHandler.getInstance().setListenerCartItems(null);
    }

    /**
     * Nothing is saved or restored; after recreation onInitialize calls loadData again.
     */
    @Override
    protected void onRestoreState(@Nullable Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onInitializeListeners(@NonNull Context context) {

    }

    /**
     * Unlike refreshIfNeeded, reloads without checking data age or error state.
     */
    @Override
    protected void onRefreshNeeded() {
        loadData();
    }

    /**
     * Returns true only when it started a load. lastCallTimeMs starts at 0, so the first call
     * after creation finds the data stale and loads; afterwards, for a load started at time t and
     * a call at t + 600000 ms, the difference is under 900000, so it returns false unless force is
     * set or the error overlay is present.
     */
    @Override
    public boolean refreshIfNeeded(boolean force) {
        long newTime = new Date().getTime();
        // Data counts as stale after 15 minutes (1000 * 60 * 15 = 900000 ms) from the start of the
        // last load. A reload is also forced when force is set or a major error overlay is
        // showing.
        boolean needed = newTime - this.lastCallTimeMs > 1000 * 60 * 15;
        if (!(force || needed) && viewErrorMajor == null) {
            return false;
        }

        loadData();
        return true;
    }

    /**
     * Re-targets an already created fragment: metadata[0], if an Integer, is a ViewState ordinal
     * and metadata[1], if a String, the deep-link URL. Data is not reloaded here; only the screen
     * view is logged and checkAutoOpenPages runs. With no metadata the target stays as
     * checkAutoOpenPages last left it, MAIN, and nothing opens.
     */
    @Override
    public void update(Object... metadata) {
        if (getActivity() != null) {
            Analytics.with(getActivity()).screen("Navi - Online Shop");
        }

        String destinationUrl = null;
        if (metadata.length > 0 && metadata[0] instanceof Integer) {
            this.viewStateTarget = ViewState.values()[(int) metadata[0]];

            if (metadata.length > 1 && metadata[1] instanceof String) {
                destinationUrl = (String) metadata[1];
                // Same rule as in onInitialize: a URL without "?" is discarded.
                if (!destinationUrl.contains("?")) destinationUrl = null;
            }
        }

        checkAutoOpenPages(destinationUrl);
    }

    /**
     * Stamps the time when the handler reports progress, so staleness in refreshIfNeeded is
     * measured from the start of the last load rather than its end; the overlay is removed before
     * skeletons are shown so the placeholders are visible.
     */
    @Override
    public void onProgress() {
        this.lastCallTimeMs = new Date().getTime();

        removeMajorError();
        showSkeletons();
    }

    @Override
    public void onEndProgress() {
    }

    /**
     * setLoadError runs first whatever the outcome. A result accepted by preProcessResult, or a
     * failed one that gets the full-screen overlay from processResultForFailure, ends here; any
     * other error shows the generic dialog instead.
     */
    @Override
    public <T> void onError(DataResult dr, Class<T> classId, String methodName) {
        setLoadError();

        if (preProcessResult(dr) || processResultForFailure(dr)) {
            return;
        }

        displayErrorDialog(R.string.err_generic);
    }

    /**
     * Only marks the load as failed; no dialog or overlay is shown.
     */
    @Override
    public void onDataError() {
        setLoadError();
    }
    // endregion ===============

    // region:: ===================== Show Data ============================
    protected void showTrendingDevice(ArrayList<ShopTrendingDevice> trendingDevices) {
        // Every show method starts with this guard because most are called from delayed handler
        // posts in loadData that can fire after the fragment has lost its view or activity; an
        // empty list hides the section.
        if (isLayoutInflaterInvalid() || getContext() == null || getActivity() == null) return;
        if (trendingDevices.isEmpty()) {
            viewTrendingDevices.setVisibility(View.GONE);
            return;
        }
        viewTrendingDevices.setVisibility(View.VISIBLE);

        // Read once so every trending card gets the same width regardless of its content.
        int cardWidth = (int) getContext().getResources().getDimension(R.dimen.eoa_hp_trending_devices_width);
        LinearLayout llDevices = viewTrendingDevices.findViewById(R.id.llEoaDevices);
        llDevices.removeAllViews();

        // The index is stored on each Device before display; it advances for items whose device is
        // null too, so positions match list indexes (three items with the middle one null give 0
        // and 2).
        int position = 0;
        for (ShopTrendingDevice device : trendingDevices) {
            if (device.getDevice() != null) {
                device.getDevice().setPosition(position);
            }

            // Inflated without a parent, so the view has no layout params until addView assigns
            // LinearLayout defaults; that is why the width is set only after the view is added.
            View view = getLayoutInflater().inflate(R.layout.view_eoa_hp_trending_device, null);
            displayTrendingDevice(view, device);

            llDevices.addView(view);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            layoutParams.width = cardWidth;
            view.setLayoutParams(layoutParams);
            position++;
        }
    }

    /**
     * Fills one trending-device card. Colors come from the item as strings parsed with
     * Color.parseColor, which throws IllegalArgumentException on an unparseable value and is not
     * caught here. The card's click area carries the item as its tag for clickListenerDevice.
     */
    protected void displayTrendingDevice(View view, ShopTrendingDevice device) {
        view.findViewById(R.id.llDeviceClick).setTag(device);
        view.findViewById(R.id.llDeviceClick).setOnClickListener(clickListenerDevice);

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtContractualPrice = view.findViewById(R.id.txtContractualPrice);
        TextView txtFullPrice = view.findViewById(R.id.txtFullPrice);
        TextView txtOriginalFullPrice = view.findViewById(R.id.txtOriginalFullPrice);
        TextView txtStartingFrom = view.findViewById(R.id.txtStartingFrom);
        TextView txtFullPriceLabel = view.findViewById(R.id.txtFullPriceLabel);

        txtTitle.setTextColor(Color.parseColor(device.getFontColor()));
        txtContractualPrice.setTextColor(Color.parseColor(device.getFontColor()));
        txtFullPrice.setTextColor(Color.parseColor(device.getFontColor()));
        txtOriginalFullPrice.setTextColor(Color.parseColor(device.getStrikeThroughFontColor()));
        txtStartingFrom.setTextColor(Color.parseColor(device.getFontColor()));
        txtFullPriceLabel.setTextColor(Color.parseColor(device.getFontColor()));

        // Tints the existing background drawable with SRC_ATOP, keeping its shape while replacing
        // its color; this color string is trimmed first, the font colors above are not.
        view.findViewById(R.id.clDevice).getBackground().setColorFilter(Color.parseColor(device.getBgColor().trim()), PorterDuff.Mode.SRC_ATOP);

        txtTitle.setText(device.getDevice().getName().trim());

        // set tag
        final View viewTag = view.findViewById(R.id.viewEoaServiceTag);
        // INVISIBLE rather than GONE keeps the tag's space, so cards with and without a nudge line
        // up; the tag becomes visible only for non-empty nudge text.
        viewTag.setVisibility(View.INVISIBLE);
        if (device.getNudgeText() != null && !device.getNudgeText().isEmpty()) {
            viewTag.setVisibility(View.VISIBLE);

            viewTag.findViewById(R.id.clEoaTagContent).setVisibility(View.VISIBLE);
            TextView tagTxt = viewTag.findViewById(R.id.txtEoaTag);
            tagTxt.setText(device.getNudgeText());

            TextView tagIcon = viewTag.findViewById(R.id.txtEoaTagIcon);
            tagIcon.setVisibility(View.GONE);
            // The icon inside the tag appears only for a non-empty icon name, which
            // Environment.getFontIconCode converts into the text shown.
            if (device.getNudgeIcon() != null && !device.getNudgeIcon().isEmpty()) {
                tagIcon.setVisibility(View.VISIBLE);
                tagIcon.setText(Environment.getFontIconCode(device.getNudgeIcon()));
            }

            viewTag.findViewById(R.id.clEoaTagContent).getBackground().setColorFilter(Color.parseColor(device.getNudgeBgColor().trim()), PorterDuff.Mode.SRC_ATOP);
        }

        // Both price areas start INVISIBLE and each buy-option block below reveals its own, so a
        // FULL_ONLY device keeps an empty installment line and card heights stay equal.
        txtContractualPrice.setVisibility(View.INVISIBLE);
        view.findViewById(R.id.clFullPrice).setVisibility(View.INVISIBLE);
        txtOriginalFullPrice.setVisibility(View.INVISIBLE);

        // Currency label plus a space, prefixed to every price on the card.
        String bhd = getString(R.string.eoa_devices_currency) + " ";
        // Installment line for FULL_AND_INSTALLMENTS or INSTALLMENTS_ONLY: it shows "-" when there
        // is no minimum installment price, otherwise the currency label, the price formatted to 2
        // places and the period text, joined with no extra separator between price and period.
        if (device.getDevice().getBuyOption().equals(Device.BuyOption.FULL_AND_INSTALLMENTS)
                || device.getDevice().getBuyOption().equals(Device.BuyOption.INSTALLMENTS_ONLY)) {

            txtContractualPrice.setVisibility(View.VISIBLE);
            txtContractualPrice.setText("-");
            if (device.getDevice().getMinInstallmentsPrice() != null) {
                SpannableString spannableString;
                String price = Environment.formatBigDecimal(device.getDevice().getMinInstallmentsPrice(), 2).toPlainString();
                String month = getString(R.string.eoa_hp_device_period);
                spannableString = new SpannableString(bhd + price + month);
                txtContractualPrice.setText(spannableString);
            }
        }

        // Full-price block for FULL_AND_INSTALLMENTS or FULL_ONLY, based on the configuration with
        // the lowest retail price; without one the price reads "-" and the old price stays hidden.
        if (device.getDevice().getBuyOption().equals(Device.BuyOption.FULL_AND_INSTALLMENTS)
                || device.getDevice().getBuyOption().equals(Device.BuyOption.FULL_ONLY)) {

            view.findViewById(R.id.clFullPrice).setVisibility(View.VISIBLE);
            DeviceConfiguration deviceConfiguration = device.getDevice().getMinRetailPriceConfiguration();

            txtFullPrice.setText("-");
            if (deviceConfiguration != null) {
                // The shown full price adds the stored retailPriceVat, whereas the struck-through
                // original price below computes its VAT here.
                txtFullPrice.setText(bhd + Environment.formatBigDecimal(deviceConfiguration.getRetailPrice().add(deviceConfiguration.getRetailPriceVat()), 2).toPlainString());
            }

            if (deviceConfiguration != null && deviceConfiguration.getOriginalRetailPrice() != null) {
                txtOriginalFullPrice.setVisibility(View.VISIBLE);
                // VAT on the original price is rounded up to 3 places before being added, then the
                // sum is formatted to 2. With an original price of 99.999 and a rate of 0.1,
                // 9.9999 rounds up to 10.000 and the total is 109.999.
                String price = Environment.formatBigDecimal(
                        deviceConfiguration.getOriginalRetailPrice().add(deviceConfiguration.getOriginalRetailPrice().multiply(Environment.VAT).setScale(3, RoundingMode.UP)),
                        2).toPlainString();
                SpannableString strikethrough = new SpannableString(bhd + price);
                // The strikethrough spans the whole text, currency label included.
                strikethrough.setSpan(new StrikethroughSpan(), 0, strikethrough.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtOriginalFullPrice.setText(strikethrough);
            }
        }

        ImageView ivDevice = view.findViewById(R.id.ivDevice);
        // Clears the bitmap left by a previous load; with noPlaceholder the image stays empty
        // until Picasso finishes loading.
        ivDevice.setImageBitmap(null);
        Picasso.get().load(device.getImage()).noPlaceholder().into(ivDevice);
    }

    /**
     * Installs the banner pager, builds one pointer per banner and restarts the autoscroll loop;
     * it runs on every successful load, replacing the adapter and pointers each time.
     */
    protected void showTopBanners(ArrayList<ShopTopBanner> topBanners) {
        if (isLayoutInflaterInvalid() || getContext() == null || getActivity() == null) return;
        if (topBanners.isEmpty()) {
            viewGuestTopBanners.setVisibility(View.GONE);
            return;
        }

        viewGuestTopBanners.setVisibility(View.VISIBLE);
        if (Environment.isRTL(getActivity())) {
            // In right-to-left locales the whole section is mirrored; adjustTopBannersPointers
            // reverses the selected index to match.
            viewGuestTopBanners.setRotationY(180);
        }

        ViewPagerWrapContent viewPagerEoaBanners = viewGuestTopBanners.findViewById(R.id.vpEoaBanners);

        AdapterEoaTopBanners adapter = new AdapterEoaTopBanners(getContext(), topBanners, clickListenerTopBanner);

        // Disabling clipping lets neighbouring pages draw outside the pager's padded area, and the
        // offscreen limit keeps up to five pages on each side attached.
        viewPagerEoaBanners.setClipToPadding(false);
        viewPagerEoaBanners.setClipChildren(false);
        viewPagerEoaBanners.setOffscreenPageLimit(5);

        viewPagerEoaBanners.setAdapter(adapter);
        viewPagerEoaBanners.setVisibility(View.VISIBLE);

        // With a single banner there is nothing to page through, so the pointer row is hidden and
        // no autoscroll is scheduled below.
        if (topBanners.size() <= 1) {
            viewGuestTopBanners.findViewById(R.id.hsvEoaPointers).setVisibility(View.GONE);
        } else {
            viewGuestTopBanners.findViewById(R.id.hsvEoaPointers).setVisibility(View.VISIBLE);
            llEoaGuestTopBannersPointers.removeAllViews();
            for (int i = 0; i < topBanners.size(); i++) {
                View viewPointers = getLayoutInflater().inflate(R.layout.view_eoa_hp_pointer, null);
                View pointer = viewPointers.findViewById(R.id.viewPointer);
                // The first pointer starts selected and wide, the rest take the small size,
                // matching page 0 set further down.
                int sizePixel = (int) getResources().getDimension(i == 0 ? R.dimen.eoa_hp_pointer_width_selected : R.dimen.eoa_hp_pointer_size);
                pointer.getLayoutParams().width = sizePixel;
                pointer.setBackgroundResource(
                        i == 0 ? R.drawable.shape_eoa_hp_pointer_selected : R.drawable.shape_eoa_hp_pointer_unselected
                );

                ((ViewGroup) viewPointers).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
                ((ViewGroup) viewPointers).getLayoutTransition().setDuration(300);

                llEoaGuestTopBannersPointers.addView(viewPointers);
            }
        }

        // Cancels the loop from any earlier load before a new one is posted, so repeated loads do
        // not stack several loops on loopHandler.
        loopHandler.removeCallbacks(this.loopRunnable);
        if (topBanners.size() > 1) {
            // Returns to the first page so it matches the pointer marked selected above.
            viewPagerEoaBanners.setCurrentItem(0);

            // Advances one page every 7000 ms and re-posts itself; it stops only when the guard
            // inside fails or its callbacks are removed. Page indexes past the last banner are
            // mapped back onto a pointer by the modulo in adjustTopBannersPointers.
            this.loopRunnable = new Runnable() {
                @Override
                public void run() {
                    // Returning without re-posting ends the loop for good.
                    if (isLayoutInflaterInvalid()) return;

                    int nextItem = viewPagerEoaBanners.getCurrentItem() + 1;
                    viewPagerEoaBanners.setCurrentItem(nextItem, true);
                    loopHandler.postDelayed(this, 7000);
                }
            };

            loopHandler.postDelayed(this.loopRunnable, 7000);
        }

    }

    /**
     * Maps a page index to a pointer and restyles all pointers. The index is first reduced modulo
     * the pointer count, then mirrored for right-to-left: with 4 pointers, page 6 becomes 2, and
     * in RTL 4 - 2 - 1 = 1.
     */
    protected void adjustTopBannersPointers(int position) {
        if (llEoaGuestTopBannersPointers.getChildCount() != 1) {
            position %= llEoaGuestTopBannersPointers.getChildCount();
        }

        if (Environment.isRTL(getActivity())) {
            position = llEoaGuestTopBannersPointers.getChildCount() - position - 1;
        }

        for (int i = 0; i < llEoaGuestTopBannersPointers.getChildCount(); i++) {
            View viewPointer = llEoaGuestTopBannersPointers.getChildAt(i);
            View pointer = viewPointer.findViewById(R.id.viewPointer);

            // Only the pointer for the current page gets the wide dimension and the selected
            // drawable; every other pointer is reset to the small size.
            if (position == i) {
                pointer.setBackgroundResource(R.drawable.shape_eoa_hp_pointer_selected);
                pointer.getLayoutParams().width = (int) getResources()
                        .getDimension(R.dimen.eoa_hp_pointer_width_selected);
            } else {
                pointer.getLayoutParams().width = (int) getResources()
                        .getDimension(R.dimen.eoa_hp_pointer_size);
                pointer.setBackgroundResource(R.drawable.shape_eoa_hp_pointer_unselected);
            }
        }

    }


    /**
     * Guest-only section, since loadData skips it for logged-in users. Up to three services fill
     * fixed slots with no view-all link; more than three go into a horizontal list with a view-all
     * link.
     */
    protected void showQuickServices(ArrayList<ShopQuickService> quickServices) {
        if (isLayoutInflaterInvalid() || getContext() == null || getActivity() == null) return;
        if (quickServices.isEmpty()) {
            viewGuestQuickServices.setVisibility(View.GONE);
            return;
        }
        LinearLayout llRows = v.findViewById(R.id.llEoaGuestServiceRows);
        viewGuestQuickServices.setVisibility(View.VISIBLE);

        View viewThreeServices = viewGuestQuickServices.findViewById(R.id.viewThreeServices);
        View hsvServices = viewGuestQuickServices.findViewById(R.id.hsvGuestServices);

        // Exactly one of the two layouts is visible, chosen by the same size test as the branch
        // below.
        viewThreeServices.setVisibility(quickServices.size() <= 3 ? View.VISIBLE : View.GONE);
        hsvServices.setVisibility(quickServices.size() <= 3 ? View.GONE : View.VISIBLE);

        if (quickServices.size() <= 3) {
            viewGuestQuickServices.findViewById(R.id.txtViewAllGuestServices).setVisibility(View.GONE);

            View serviceView1 = viewThreeServices.findViewById(R.id.viewService1);
            View serviceView2 = viewThreeServices.findViewById(R.id.viewService2);
            View serviceView3 = viewThreeServices.findViewById(R.id.viewService3);

            // Slots 2 and 3 start INVISIBLE so a short list keeps the row width: with 2 services,
            // slots 1 and 2 are filled and slot 3 stays INVISIBLE.
            serviceView2.setVisibility(View.INVISIBLE);
            serviceView3.setVisibility(View.INVISIBLE);

            displayGuestService(serviceView1, quickServices.get(0));

            if (quickServices.size() > 1) {
                serviceView2.setVisibility(View.VISIBLE);
                displayGuestService(serviceView2, quickServices.get(1));
            }

            if (quickServices.size() > 2) {
                serviceView3.setVisibility(View.VISIBLE);
                displayGuestService(serviceView3, quickServices.get(2));
            }
        } else {
            // View-all works only inside ActivityGuestMain, where it goes to the more page; under
            // any other host the tap does nothing.
            viewGuestQuickServices.findViewById(R.id.txtViewAllGuestServices).setOnClickListener(v -> {
                if (isLayoutInflaterInvalid()) return;
                if (getActivity() instanceof ActivityGuestMain) {
                    ((ActivityGuestMain) requireActivity()).goToMore();
                }
            });

            LinearLayout llServices = hsvServices.findViewById(R.id.llGuestServices);
            // Cleared before refilling so a reload does not append a second copy of the services.
            llServices.removeAllViews();

            for (ShopQuickService service : quickServices) {
                View view = getLayoutInflater().inflate(R.layout.view_eoa_hp_guest_service_scrollable, null);
                displayGuestService(view, service);

                llServices.addView(view);
            }
        }

    }

    /**
     * Binds one service view in either layout. The nudge tag is INVISIBLE without nudge text, the
     * tag icon is always hidden, and getNudgeBgColor is trimmed and parsed even when the tag is
     * hidden, so it must hold a valid color string.
     */
    protected void displayGuestService(View view, ShopQuickService service) {
        TextView icon = view.findViewById(R.id.txtEoaGuestServiceIcon);
        TextView name = view.findViewById(R.id.txtEoaGuestService);
        View viewTag = view.findViewById(R.id.clEoaTagContent);
        TextView tagIcon = view.findViewById(R.id.txtEoaTagIcon);
        TextView tagName = view.findViewById(R.id.txtEoaTag);

        icon.setText(Environment.getFontIconCode(service.getIcon()));
        name.setText(service.getTitle());

        viewTag.setVisibility(service.getNudgeText() == null || service.getNudgeText().isEmpty() ? View.INVISIBLE : View.VISIBLE);
        tagIcon.setVisibility(View.GONE);
        tagName.setText(service.getNudgeText());
        viewTag.getBackground().setColorFilter(Color.parseColor(service.getNudgeBgColor().trim()), PorterDuff.Mode.SRC_ATOP);

        view.setTag(service);
        view.setOnClickListener(clickListenerQuickService);
    }


    /**
     * Unlike most sections, an empty list returns without hiding anything; the section stays GONE
     * because showSkeletons hides it when a load begins.
     */
    protected void showDgc(String title, ArrayList<ShopDigitalCard> dgc) {
        if (isLayoutInflaterInvalid() || getContext() == null || getActivity() == null) return;
        if (dgc.isEmpty()) return;
        viewDgc.setVisibility(View.VISIBLE);

        TextView txtTitle = viewDgc.findViewById(R.id.txtEoaDgcTitle);
        txtTitle.setText(title);

        LinearLayout llDgc = viewDgc.findViewById(R.id.llEoaDgc);
        llDgc.removeAllViews();
        for (ShopDigitalCard card : dgc) {
            View viewDgcButton = getLayoutInflater().inflate(R.layout.view_dgc_eoa_card, null);
            displayDgc(viewDgcButton, card);

            llDgc.addView(viewDgcButton);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewDgcButton.getLayoutParams();
            // Card width comes from a fixed dimension and is applied after addView for the same
            // layout-params reason as in showTrendingDevice.
            layoutParams.width = (int) getResources().getDimension(R.dimen.dgc_eshop_card_width);
            viewDgcButton.setLayoutParams(layoutParams);
        }

        viewDgc.findViewById(R.id.txtEoaDgcViewAll).setOnClickListener(clickListenerViewAllDgc);
    }

    /**
     * Binds one digital card. The country row is always hidden. The tag is hidden only when both
     * nudge text and nudge icon are null; if either is set, the text color and both gradient
     * colors are parsed, so all of them must be valid color strings.
     */
    private void displayDgc(View view, ShopDigitalCard card) {
        view.findViewById(R.id.llCardCountries).setVisibility(View.INVISIBLE);
        TextView txtCardText = view.findViewById(R.id.txtCardText);
        txtCardText.setText(card.getTitle());

        if (card.getImage() != null && !card.getImage().isEmpty()) {
            Picasso.get().load(card.getImage()).into((ShapeableImageView) view.findViewById(R.id.sivCard));
        }

        if (card.getNudgeText() == null && card.getNudgeIcon() == null) {
            view.findViewById(R.id.clCardTag).setVisibility(View.INVISIBLE);
        } else {
            ((TextView) view.findViewById(R.id.txtCardTagIcon)).setText(Environment.getFontIconCode(card.getNudgeIcon()));
            ((TextView) view.findViewById(R.id.txtCardTagIcon)).setTextColor(Color.parseColor(card.getNudgeTextColor()));

            ((TextView) view.findViewById(R.id.txtCardTag)).setText(card.getNudgeText());
            ((TextView) view.findViewById(R.id.txtCardTag)).setTextColor(Color.parseColor(card.getNudgeTextColor()));

            // Resetting the resource and mutating a copy of its constant state gives this card its
            // own GradientDrawable, so setColors below does not recolor tags on other cards built
            // from the same drawable resource.
            view.findViewById(R.id.clCardTag).setBackgroundResource(R.drawable.shape_dgc_eoa_card_tag_bg);
            GradientDrawable background = (GradientDrawable) view.findViewById(R.id.clCardTag).getBackground();
            background = (GradientDrawable) background.getConstantState().newDrawable().mutate();

            // Two-stop gradient from the item's first and second background colors.
            background.setColors(new int[]{
                    Color.parseColor(card.getNudgeBackground1()),
                    Color.parseColor(card.getNudgeBackground2())}
            );
            view.findViewById(R.id.clCardTag).setBackground(background);
        }

        view.findViewById(R.id.viewCardClick).setTag(card);
        view.findViewById(R.id.viewCardClick).setOnClickListener(clickListenerDgc);

    }


    /**
     * Lays out plan cards across the width: half the screen minus the side margin and the
     * quick-access end margin, narrowed by 10% when there are more than two plans so the next card
     * peeks in. With a 1080 px screen, a 48 px margin and a 12 px end margin: 540 - 60 = 480, and
     * with three plans 480 * 0.9 = 432.
     */
    protected void showFeaturedPlans(String title, ArrayList<ShopFeaturedPlan> featuredPlans) {
        if (isLayoutInflaterInvalid() || getContext() == null || getActivity() == null) return;
        if (featuredPlans.isEmpty()) return;

        TextView txtTitle = viewFeaturedPlans.findViewById(R.id.txtEoaFeaturedPlansTitle);
        txtTitle.setText(title);
        viewFeaturedPlans.findViewById(R.id.txtViewAllFeaturedPlans).setOnClickListener(clickListenerViewAllFeaturedPlans);


        // Any plan with a nudge makes nudge-less plans reserve the tag space (INVISIBLE) in
        // displayFeaturedPlan so all cards align; with no nudges at all the tags are GONE.
        boolean isThereNudge = false;
        for (ShopFeaturedPlan plan : featuredPlans) {
            if (plan.getNudgeText() != null && !plan.getNudgeText().isEmpty()) {
                isThereNudge = true;
                break;
            }
        }

        viewFeaturedPlans.setVisibility(View.VISIBLE);

        Point screenSize = Environment.getScreenSize(getContext());
        float backdropCorner = getContext().getResources().getDimension(R.dimen.container_marginleftright);
        int width = screenSize.x / 2;
        width -= (int) (backdropCorner + getContext().getResources().getDimension(R.dimen.eoa_hp_quick_access1_margin_end));

        // The compound assignment truncates the double product back to int, e.g. 481 * 0.9 = 432.9
        // becomes 432.
        if (featuredPlans.size() > 2) width *= 0.9;

        LinearLayout llPlans = viewFeaturedPlans.findViewById(R.id.llEoaFeaturedPlans);
        llPlans.removeAllViews();
        int i = 0;
        for (ShopFeaturedPlan plan : featuredPlans) {
            View view = getLayoutInflater().inflate(R.layout.view_eoa_hp_featured_plan, null);
            displayFeaturedPlan(view, plan, isThereNudge);
            llPlans.addView(view);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            layoutParams.width = width;
            // Only cards before the last get an end margin; two or fewer plans use the wider
            // container margin, more plans the smaller one.
            if (i < featuredPlans.size() - 1) {
                layoutParams.setMarginEnd((int) getContext().getResources().getDimension(featuredPlans.size() <= 2 ? R.dimen.container_marginleftright : R.dimen.generic_10));
            }
            layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(layoutParams);

            i++;
        }
    }

    /**
     * Binds one plan card. The nudge text color is parsed inside a try, so an invalid or missing
     * value leaves the layout's default color, while the nudge background color is parsed without
     * that protection.
     */
    protected void displayFeaturedPlan(View view, ShopFeaturedPlan plan, boolean isThereNudge) {
        ImageView ivPlan = view.findViewById(R.id.ivEoaService);
        TextView txtPlan = view.findViewById(R.id.txtEoaPlan);
        View viewTag = view.findViewById(R.id.viewEoaFeaturedPlanTag);
        TextView tagTxt = view.findViewById(R.id.txtEoaTag);
        TextView txtPlanPrice = view.findViewById(R.id.txtEoaPlanPrice);
        TextView txtPlanOldPrice = view.findViewById(R.id.txtEoaPlanOriginalPrice);

        ivPlan.setImageBitmap(null);
        if (plan.getImage() != null && !plan.getImage().isEmpty()) {
            Picasso.get().load(plan.getImage()).into(ivPlan);
        }

        txtPlan.setText(plan.getTitle());
        txtPlanPrice.setText(plan.getPrice());

        // INVISIBLE keeps the space of the old-price line, so cards with and without a discount
        // have the same height.
        if (plan.getOriginalPrice() == null || plan.getOriginalPrice().isEmpty()) {
            txtPlanOldPrice.setVisibility(View.INVISIBLE);
        } else {
            SpannableString spannableString = new SpannableString(plan.getOriginalPrice());
            spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtPlanOldPrice.setText(spannableString);
        }

        if (plan.getNudgeText() == null || plan.getNudgeText().isEmpty()) {
            int visibility = View.GONE;
            if (isThereNudge) {
                visibility = View.INVISIBLE;
            }
            viewTag.setVisibility(visibility);
        } else {
            viewTag.findViewById(R.id.clEoaTagContent).getBackground().setColorFilter(Color.parseColor(plan.getNudgeBgColor().trim()), PorterDuff.Mode.SRC_ATOP);
            tagTxt.setText(plan.getNudgeText());
            try {
                tagTxt.setTextColor(Color.parseColor(plan.getNudgeTextColor()));
            } catch (Exception ignored) {
            }
        }

        view.findViewById(R.id.clEoaFeaturePlanContainer).setTag(plan);
        view.findViewById(R.id.clEoaFeaturePlanContainer).setOnClickListener(clickListenerFeaturedPlan);
    }


    /**
     * Packs links two per row: the first of each pair inflates a new row, the second fills slot 2
     * and adds the row. An odd count leaves a pending row whose slot 2 is hidden, so 5 links give
     * rows (1,2), (3,4), (5, empty).
     */
    protected void showQuickAccess1(ArrayList<ShopQuickAccess> quickAccessList) {
        if (isLayoutInflaterInvalid() || getContext() == null || getActivity() == null) return;
        if (quickAccessList.isEmpty()) {
            viewQuickAccess1.setVisibility(View.GONE);
            return;
        }
        viewQuickAccess1.setVisibility(View.VISIBLE);

        LinearLayout llServices = viewQuickAccess1.findViewById(R.id.llEoaServices);
        llServices.removeAllViews();

        int counter = 0;
        View view = null;
        for (ShopQuickAccess quickAccess : quickAccessList) {
            if (counter == 0) {
                view = getLayoutInflater().inflate(R.layout.view_eoa_hp_quick_access_row, null);
                // Layout code 1 makes displayQuickAccessLink attach clickListenerQuickAccess1Link.
                displayQuickAccessLink(view.findViewById(R.id.viewEoaService1), 1, quickAccess);
                counter++;
            } else {
                displayQuickAccessLink(view.findViewById(R.id.viewEoaService2), 1, quickAccess);
                llServices.addView(view);
                view = null;
                counter = 0;
            }
        }

        if (view != null) {
            view.findViewById(R.id.viewEoaService2).setVisibility(View.INVISIBLE);
            llServices.addView(view);
        }

    }

    /**
     * Horizontal cards each 78% of half the screen width, e.g. 1080 / 2 * 0.78 = 421.2, cast to
     * 421 px; end margins go on all cards but the last.
     */
    protected void showQuickAccess2(ArrayList<ShopQuickAccess> quickAccessList) {
        if (isLayoutInflaterInvalid() || getContext() == null || getActivity() == null) return;
        if (quickAccessList.isEmpty()) {
            viewQuickAccess2.setVisibility(View.GONE);
            return;
        }

        viewQuickAccess2.setVisibility(View.VISIBLE);
        viewQuickAccess2.findViewById(R.id.txtViewAllEoaServices).setOnClickListener(clickListenerViewAllQuickAccess);

        Point screenSize = Environment.getScreenSize(getContext());
        int width = (int) (screenSize.x / 2f * 0.78f);

        LinearLayout llServices = viewQuickAccess2.findViewById(R.id.llEoaServices);
        llServices.removeAllViews();

        int i = 0;
        for (ShopQuickAccess quickAccess : quickAccessList) {
            View view = getLayoutInflater().inflate(R.layout.view_eoa_hp_quick_access, null);
            displayQuickAccessLink(view, 2, quickAccess);
            llServices.addView(view);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            layoutParams.width = width;
            if (i < quickAccessList.size() - 1) {
                layoutParams.setMarginEnd((int) getContext().getResources().getDimension(R.dimen.container_marginleftright));
            }
            layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(layoutParams);

            i++;
        }

    }

    /**
     * The layout code only picks the click listener: 1 gives the first quick-access listener, any
     * other value the second. The tag background color is parsed whether or not the tag is
     * visible.
     */
    protected void displayQuickAccessLink(View view, int layout, ShopQuickAccess quickAccess) {
        ImageView ivService = view.findViewById(R.id.ivEoaService);
        TextView txtService = view.findViewById(R.id.txtEoaService);
        View viewTag = view.findViewById(R.id.clEoaTagContent);
        TextView tagIcon = view.findViewById(R.id.txtEoaTagIcon);
        TextView tagTxt = view.findViewById(R.id.txtEoaTag);

        ivService.setImageBitmap(null);
        Picasso.get().load(quickAccess.getImage()).into(ivService);

        txtService.setText(quickAccess.getTitle());

        viewTag.setVisibility(quickAccess.getNudgeText() == null || quickAccess.getNudgeText().isEmpty() ? View.INVISIBLE : View.VISIBLE);
        // The icon is GONE when no icon name is set, so the tag text takes up its space.
        tagIcon.setVisibility(quickAccess.getNudgeIcon() == null || quickAccess.getNudgeIcon().isEmpty() ? View.GONE : View.VISIBLE);
        viewTag.getBackground().setColorFilter(Color.parseColor(quickAccess.getNudgeBgColor().trim()), PorterDuff.Mode.SRC_ATOP);

        if (quickAccess.getNudgeIcon() != null && !quickAccess.getNudgeIcon().isEmpty()) {
            tagIcon.setText(Environment.getFontIconCode(quickAccess.getNudgeIcon()));
        }
        tagTxt.setText(quickAccess.getNudgeText());

        view.setTag(quickAccess);
        view.setOnClickListener(layout == 1 ? clickListenerQuickAccess1Link : clickListenerQuickAccess2Link);
    }


    /**
     * Same two-per-row packing as showQuickAccess1: an odd count leaves the last row's second slot
     * INVISIBLE.
     */
    protected void showCategories(ArrayList<ShopCategory> categories) {
        if (isLayoutInflaterInvalid() || getContext() == null || getActivity() == null) return;

        if (categories.isEmpty()) {
            viewCategories.setVisibility(View.GONE);
            return;
        }

        viewCategories.setVisibility(View.VISIBLE);
        LinearLayout llCategories = viewCategories.findViewById(R.id.llEoaDeviceCategories);
        llCategories.removeAllViews();

        int counter = 0;
        View view = null;
        for (ShopCategory category : categories) {
            if (counter == 0) {
                view = getLayoutInflater().inflate(R.layout.view_eoa_hp_device_category_row, null);
                displayCategory(view.findViewById(R.id.viewCategory1), category);
                counter++;
            } else {
                displayCategory(view.findViewById(R.id.viewCategory2), category);
                llCategories.addView(view);
                view = null;
                counter = 0;
            }
        }

        if (view != null) {
            view.findViewById(R.id.viewCategory2).setVisibility(View.INVISIBLE);
            llCategories.addView(view);
        }

    }

    /**
     * Binds a category card; its click handler checks the category's action type to choose between
     * a direct product listing and a generic action link.
     */
    protected void displayCategory(View view, ShopCategory category) {
        ImageView ivCategory = view.findViewById(R.id.ivEoaDeviceCategory);
        TextView txtCategory = view.findViewById(R.id.txtEoaDeviceCategoryTitle);
        View viewTag = view.findViewById(R.id.clEoaTagContent);
        TextView tagIcon = view.findViewById(R.id.txtEoaTagIcon);
        TextView tagTxt = view.findViewById(R.id.txtEoaTag);

        ivCategory.setImageBitmap(null);
        Picasso.get().load(category.getImage()).into(ivCategory);

        txtCategory.setText(category.getTitle());

        viewTag.setVisibility(category.getNudgeText() == null || category.getNudgeText().isEmpty() ? View.INVISIBLE : View.VISIBLE);
        tagIcon.setVisibility(category.getNudgeIcon() == null || category.getNudgeIcon().isEmpty() ? View.GONE : View.VISIBLE);
        viewTag.getBackground().setColorFilter(Color.parseColor(category.getNudgeBgColor().trim()), PorterDuff.Mode.SRC_ATOP);

        if (category.getNudgeIcon() != null && !category.getNudgeIcon().isEmpty()) {
            tagIcon.setText(Environment.getFontIconCode(category.getNudgeIcon()));
        }
        tagTxt.setText(category.getNudgeText());

        view.setTag(category);
        view.setOnClickListener(clickListenerCategory);
    }


    /**
     * One inflated item per entry, rebuilt from scratch on each load; unlike other sections there
     * is no fixed width or nudge tag.
     */
    protected void showLifestyleAndEntertainment(ArrayList<ShopEntertainment> entertainmentList) {
        if (isLayoutInflaterInvalid() || getContext() == null || getActivity() == null) return;
        if (entertainmentList.isEmpty()) {
            viewEntertainment.setVisibility(View.GONE);
            return;
        }
        viewEntertainment.setVisibility(View.VISIBLE);

        LinearLayout llLifestyleItems = viewEntertainment.findViewById(R.id.llEoaLifestyleItems);
        llLifestyleItems.removeAllViews();

        for (ShopEntertainment entertainment : entertainmentList) {
            View view = getLayoutInflater().inflate(R.layout.view_eoa_hp_lifestyle_item, null);
            displayEntertainmentLink(view, entertainment);
            llLifestyleItems.addView(view);
        }
    }


    protected void displayEntertainmentLink(View view, ShopEntertainment entertainment) {
        ImageView ivLifestyleItem = view.findViewById(R.id.ivEoaLifestyleItem);
        TextView txtService = view.findViewById(R.id.txtEoaLifestyleItemName);

        ivLifestyleItem.setImageBitmap(null);
        Picasso.get().load(entertainment.getImage()).into(ivLifestyleItem);

        txtService.setText(entertainment.getTitle());

        view.setTag(entertainment);
        view.setOnClickListener(clickListenerEntertainment);
    }

    /**
     * Each deal shows an image only; its click area carries the deal as its tag.
     */
    protected void showWowDeals(ArrayList<ShopWow> wowDeals) {
        if (isLayoutInflaterInvalid() || getContext() == null || getActivity() == null) return;
        if (wowDeals.isEmpty()) {
            viewWowDeals.setVisibility(View.GONE);
            return;
        }

        viewWowDeals.setVisibility(View.VISIBLE);
        LinearLayout llWowItems = viewWowDeals.findViewById(R.id.llEoaWowItems);
        llWowItems.removeAllViews();

        for (ShopWow deal : wowDeals) {
            View view = getLayoutInflater().inflate(R.layout.view_eoa_hp_wow_deal, null);
            ShapeableImageView imageView = view.findViewById(R.id.sivEoaWowItem);
            Picasso.get().load(deal.getImage()).into(imageView);

            view.findViewById(R.id.llEoaWowItemClick).setTag(deal);
            view.findViewById(R.id.llEoaWowItemClick).setOnClickListener(clickListenerWowDeal);

            llWowItems.addView(view);
        }
    }


    /**
     * Four fixed brand slots: slot 1 is always filled, slots 2 to 4 only when the list is long
     * enough, and entries past the fourth are not shown. With two brands, slots 3 and 4 stay
     * INVISIBLE.
     */
    protected void showTopBrands(ArrayList<ShopTopBrand> topBrands) {
        if (isLayoutInflaterInvalid() || getContext() == null || getActivity() == null) return;
        if (topBrands.isEmpty()) {
            viewTopBrands.setVisibility(View.GONE);
            return;
        }
        viewTopBrands.setVisibility(View.VISIBLE);

        View brand1 = viewTopBrands.findViewById(R.id.viewBrand1);
        View brand2 = viewTopBrands.findViewById(R.id.viewBrand2);
        brand2.setVisibility(View.INVISIBLE);
        View brand3 = viewTopBrands.findViewById(R.id.viewBrand3);
        brand3.setVisibility(View.INVISIBLE);
        View brand4 = viewTopBrands.findViewById(R.id.viewBrand4);
        brand4.setVisibility(View.INVISIBLE);

        ImageView brandImage = brand1.findViewById(R.id.ivEoaBrand);
        Picasso.get().load(topBrands.get(0).getImage()).into(brandImage);
        brand1.findViewById(R.id.llEoaBrandClick).setTag(topBrands.get(0));
        brand1.findViewById(R.id.llEoaBrandClick).setOnClickListener(clickListenerTopBrand);
        if (topBrands.size() > 1) {
            brand2.setVisibility(View.VISIBLE);
            ImageView brandImage2 = brand2.findViewById(R.id.ivEoaBrand);
            Picasso.get().load(topBrands.get(1).getImage()).into(brandImage2);
            brand2.findViewById(R.id.llEoaBrandClick).setTag(topBrands.get(1));
            brand2.findViewById(R.id.llEoaBrandClick).setOnClickListener(clickListenerTopBrand);
        }
        if (topBrands.size() > 2) {
            brand3.setVisibility(View.VISIBLE);
            ImageView brandImage3 = brand3.findViewById(R.id.ivEoaBrand);
            Picasso.get().load(topBrands.get(2).getImage()).into(brandImage3);
            brand3.findViewById(R.id.llEoaBrandClick).setTag(topBrands.get(2));
            brand3.findViewById(R.id.llEoaBrandClick).setOnClickListener(clickListenerTopBrand);
        }
        if (topBrands.size() > 3) {
            brand4.setVisibility(View.VISIBLE);
            ImageView brandImage4 = brand4.findViewById(R.id.ivEoaBrand);
            Picasso.get().load(topBrands.get(3).getImage()).into(brandImage4);
            brand4.findViewById(R.id.llEoaBrandClick).setTag(topBrands.get(3));
            brand4.findViewById(R.id.llEoaBrandClick).setOnClickListener(clickListenerTopBrand);
        }

        LinearLayout llEoaBrands = viewTopBrands.findViewById(R.id.llEoaBrands);
        // Switches off the skeleton on every brand child, including slots left INVISIBLE above.
        for (int i = 0; i < llEoaBrands.getChildCount(); i++) {
            SkeletonLayout skeletonLayout = llEoaBrands.getChildAt(i).findViewById(R.id.skeletonIvEoaBrand);
            skeletonLayout.showOriginal();
        }
    }


    // endregion ====================

    // region:: ================== Segment ==========================
    protected void segmentEvent(String eventName, String channel, long sortOrder, String actionLink, @Nullable String title, String tag) {
        // Drops the event when the activity is gone or the name is blank; any exception while
        // building or sending is swallowed, so analytics cannot interrupt the navigation the
        // caller already started. Callers pass the item's action type as channel.
        if (getActivity() == null) return;
        if (eventName == null || eventName.trim().isEmpty()) return;

        try {
            Properties properties = new Properties();
            if (title != null) {
                properties.put("title", title);
            }
            properties.put("user_type", getSegmentUserType());
            properties.put("sort_order", sortOrder);
            properties.put("channel", channel);
            properties.put("action_link", actionLink);
            if (tag != null) {
                properties.put("tag", tag);
            }
            Analytics.with(getActivity()).track(eventName, properties);
        } catch (Exception ignored) {
        }
    }

    /**
     * Variant that reports an item id instead of channel and action link; used for featured plans,
     * trending devices and id-type categories.
     */
    protected void segmentEvent(String eventName, String id, long sortOrder, @Nullable String title, String tag) {
        if (getActivity() == null) return;
        if (eventName == null || eventName.trim().isEmpty()) return;

        try {
            Properties properties = new Properties();
            if (title != null) {
                properties.put("title", title);
            }
            properties.put("user_type", getSegmentUserType());
            properties.put("sort_order", sortOrder);
            properties.put("id", id);
            if (tag != null) {
                properties.put("tag", tag);
            }
            Analytics.with(getActivity()).track(eventName, properties);
        } catch (Exception ignored) {
        }
    }

    /**
     * Value of the user_type property for every event sent from this class.
     */
    protected String getSegmentUserType() {
        return "login";
    }
    // endregion ===============

    // region:: ===================== Data ============================
    private void loadComponents() {
        // The pointer container is found inside viewGuestTopBanners, so that field must be
        // assigned first.
        viewGuestTopBanners = v.findViewById(R.id.viewGuestTopBanners);
        viewGuestQuickServices = v.findViewById(R.id.viewGuestQuickServices);
        llEoaGuestTopBannersPointers = viewGuestTopBanners.findViewById(R.id.llEoaPointers);
        viewTrendingDevices = v.findViewById(R.id.viewTrendingDevices);
        viewQuickAccess1 = v.findViewById(R.id.viewQuickAccess1);
        viewQuickAccess2 = v.findViewById(R.id.viewQuickAccess2);
        viewCategories = v.findViewById(R.id.viewCategories);
        viewEntertainment = v.findViewById(R.id.viewEntertainment);
        viewWowDeals = v.findViewById(R.id.viewWowDeals);
        viewTopBrands = v.findViewById(R.id.viewTopBrands);
        viewFeaturedPlans = v.findViewById(R.id.viewFeaturedPlans);
        viewDgc = v.findViewById(R.id.viewDgc);
    }

    /**
     * Hides the cart badge, then asks the data handler for homepage data, passing this fragment
     * for progress and error callbacks. On success the top banners (and guest quick services)
     * appear at once, while the other sections follow in chained posts at about 500, 800 and 1000
     * ms; section titles and title skeletons are set immediately, before their content arrives.
     */
    protected void loadData() {
        v.findViewById(R.id.ivCartItems).setVisibility(View.GONE);

        EoaDataHandler.getInstance().loadEoaHomepageData(null, this, new EoaDataHandler.IEoaHomepageDataListener() {
            @Override
            public void onSuccess(@NonNull EoaHomepageData data) {
                clearLoadError();
                // Stored before any section is bound so that link clicks and the activate-SIM
                // screen see the current value.
                selfActivationSimDiscount = data.getSelfActivationSimDiscount();

                // vivaProfile decides guest status; logged-in users never get the quick-services
                // section, which stays as showSkeletons left it.
                if (!vivaProfile.isLoggedIn()) {
                    showQuickServices(data.getQuickServices());
                }

                showTopBanners(data.getTopBanners());

                // remaining sections are shown in staggered steps
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // First batch, 500 ms after success.
                    showFeaturedPlans(data.getFeaturedPlansTitle(), data.getFeaturedPlans());
                    showQuickAccess1(data.getQuickAccessLinks1());

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // Second batch, 300 ms after the first.
                        showQuickAccess2(data.getQuickAccessLinks2());
                        showTrendingDevice(data.getTrendingDevices());

                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // Last batch, 200 ms after the second, about 1000 ms after success.
                            showCategories(data.getCategories());
                            showLifestyleAndEntertainment(data.getEntertainmentLinks());
                            showWowDeals(data.getWowDeals());
                            showTopBrands(data.getTopBrands());
                            showDgc(data.getDgcTitle(), data.getDgc());
                        }, 200);
                    }, 300);
                }, 500);

                // Shows the badge when the loaded data leaves pending cart items; loadData hid it
                // at the start.
                if (EoaDataHandler.getInstance().getCartPendingItems() > 0) {
                    v.findViewById(R.id.ivCartItems).setVisibility(View.VISIBLE);
                }

                ((TextView) viewQuickAccess1.findViewById(R.id.txtEoaServicesTitle)).setText(data.getQuickAccess1Title());
                // Title skeletons are switched off here for the sections that showSkeletons turned
                // into placeholders; quick access 2, trending devices and categories have no title
                // skeleton.
                SkeletonLayout skeletonLayout = viewQuickAccess1.findViewById(R.id.skeletonTxtEoaServiceTitle);
                skeletonLayout.showOriginal();

                ((TextView) viewQuickAccess2.findViewById(R.id.txtEoaServicesTitle)).setText(data.getQuickAccess2Title());

                ((TextView) viewTrendingDevices.findViewById(R.id.txtEoaDevicesTitle)).setText(data.getTrendingDevicesTitle());

                ((TextView) viewCategories.findViewById(R.id.txtEoaDeviceCategoriesTitle)).setText(data.getCategoriesTitle());

                ((TextView) viewEntertainment.findViewById(R.id.txtEoaLifestyleTitle)).setText(data.getEntertainmentTitle());
                skeletonLayout = viewEntertainment.findViewById(R.id.skeletonTxtEoaLifestyleTitle);
                skeletonLayout.showOriginal();

                ((TextView) viewWowDeals.findViewById(R.id.txtEoaWowTitle)).setText(data.getWowDealsTitle());
                skeletonLayout = viewWowDeals.findViewById(R.id.skeletonTxtEoaWowTitle);
                skeletonLayout.showOriginal();

                ((TextView) viewTopBrands.findViewById(R.id.txtEoaBrandsTitle)).setText(data.getTopBrandsTitle());
                skeletonLayout = viewTopBrands.findViewById(R.id.skeletonTxtEoaBrandsTitle);
                skeletonLayout.showOriginal();
            }

            // Both failure callbacks only mark the load as failed; no overlay or dialog is raised
            // from here.
            @Override
            public void onError(@NonNull DataResult dr) {
                setLoadError();
            }

            @Override
            public void onError() {
                setLoadError();
            }
        });
    }

    /**
     * Consumes viewStateTarget. DEVICE_LISTING opens a product listing chosen by the URL's cat,
     * brand and search parameters; CART opens the cart; DEVICE_CONFIG opens device configuration
     * only when the URL has an id parameter. Any other target, or DEVICE_CONFIG without URL or id,
     * opens nothing, and the target is MAIN afterwards.
     */
    private void checkAutoOpenPages(@Nullable String destinationUrl) {
        if (this.viewStateTarget == ViewState.DEVICE_LISTING) {
            // Reset before navigating because the null-URL branch returns early and would
            // otherwise skip the reset at the end.
            this.viewStateTarget = ViewState.MAIN;

            if (destinationUrl == null) {
                // Without a URL the listing opens on the "all" category with no search.
                onCategoryClicked(new DeviceCategory("all", "all", ""));
                return;
            }

            Uri uri = Uri.parse(destinationUrl);
            String brand = uri.getQueryParameter("brand");
            String category = uri.getQueryParameter("cat");
            String search = uri.getQueryParameter("search");

            // Routing by parameters: "devices?cat=c1&brand=b1" filters by both, "devices?cat=c1"
            // by category only, "devices?brand=b1" by brand only, and "devices?search=s" opens
            // "all" with the search text; search may be null in each case.
            if (category != null && brand != null) {
                onCategoryFilteredClicked(destinationUrl, search, new DeviceCategory(category, "all", ""), brand);
            } else if (category != null) {
                onCategoryClicked(destinationUrl, search, new DeviceCategory(category, "all", ""));
            } else if (brand != null) {
                onBrandClicked(destinationUrl, search, brand);
            } else {
                onCategoryClicked(destinationUrl, search, new DeviceCategory("all", "all", ""));
            }

        } else if (this.viewStateTarget == ViewState.CART) {
            onCartClicked();
        } else if (this.viewStateTarget == ViewState.DEVICE_CONFIG && destinationUrl != null) {
            // Only the id parameter of the URL is read here.
            String deviceId = Uri.parse(destinationUrl).getQueryParameter("id");
            if (deviceId != null) {
                onDeviceClicked(destinationUrl, deviceId);
            }
        }

        this.viewStateTarget = ViewState.MAIN;
    }

    /**
     * Resets sections to the loading look: those with skeleton layouts (quick access 1, lifestyle,
     * wow deals, brands) become VISIBLE with placeholders, every other section is GONE until its
     * data arrives. The loops run over whatever children each container holds at that moment, so
     * rows left from an earlier load are turned back into placeholders.
     */
    protected void showSkeletons() {
        viewGuestTopBanners.setVisibility(View.GONE);
        viewGuestQuickServices.setVisibility(View.GONE);
        viewQuickAccess1.setVisibility(View.VISIBLE);
        viewQuickAccess2.setVisibility(View.GONE);
        viewTrendingDevices.setVisibility(View.GONE);
        viewCategories.setVisibility(View.GONE);
        viewEntertainment.setVisibility(View.VISIBLE);
        viewWowDeals.setVisibility(View.VISIBLE);
        viewTopBrands.setVisibility(View.VISIBLE);
        viewFeaturedPlans.setVisibility(View.GONE);
        viewDgc.setVisibility(View.GONE);

        SkeletonLayout skeletonLayout = viewQuickAccess1.findViewById(R.id.skeletonTxtEoaServiceTitle);
        skeletonLayout.showSkeleton();
        LinearLayout llServices1 = viewQuickAccess1.findViewById(R.id.llEoaServices);
        for (int i = 0; i < llServices1.getChildCount(); i++) {
            View serviceRow = llServices1.getChildAt(i);

            View serviceView1 = serviceRow.findViewById(R.id.viewEoaService1);
            View serviceView2 = serviceRow.findViewById(R.id.viewEoaService2);

            // Both slots are shown again because showQuickAccess1 may have hidden the second slot
            // of an odd last row.
            serviceView1.setVisibility(View.VISIBLE);
            serviceView2.setVisibility(View.VISIBLE);

            // Nudge tags are hidden so no stale tag shows over a placeholder.
            serviceView1.findViewById(R.id.clEoaTagContent).setVisibility(View.INVISIBLE);
            serviceView2.findViewById(R.id.clEoaTagContent).setVisibility(View.INVISIBLE);

            SkeletonLayout iconSkeleton = serviceView1.findViewById(R.id.skeletonIvEoaService);
            iconSkeleton.showSkeleton();
            SkeletonLayout textSkeleton = serviceView1.findViewById(R.id.skeletonTxtEoaService);
            textSkeleton.showSkeleton();

            iconSkeleton = serviceView2.findViewById(R.id.skeletonIvEoaService);
            iconSkeleton.showSkeleton();
            textSkeleton = serviceView2.findViewById(R.id.skeletonTxtEoaService);
            textSkeleton.showSkeleton();
        }

        skeletonLayout = viewEntertainment.findViewById(R.id.skeletonTxtEoaLifestyleTitle);
        skeletonLayout.showSkeleton();
        LinearLayout llLifestyleItems = viewEntertainment.findViewById(R.id.llEoaLifestyleItems);
        for (int i = 0; i < llLifestyleItems.getChildCount(); i++) {
            View viewLifestyle = llLifestyleItems.getChildAt(i);
            skeletonLayout = viewLifestyle.findViewById(R.id.skeletonIvEoaLifestyleItem);
            skeletonLayout.showSkeleton();
            skeletonLayout = viewLifestyle.findViewById(R.id.skeletonTxtEoaLifestyleItemName);
            skeletonLayout.showSkeleton();
        }

        skeletonLayout = viewWowDeals.findViewById(R.id.skeletonTxtEoaWowTitle);
        skeletonLayout.showSkeleton();
        LinearLayout llWowItems = viewWowDeals.findViewById(R.id.llEoaWowItems);
        for (int i = 0; i < llWowItems.getChildCount(); i++) {
            View viewWow = llWowItems.getChildAt(i);
            skeletonLayout = viewWow.findViewById(R.id.skeletonSivEoaWowItem);
            skeletonLayout.showSkeleton();
        }

        skeletonLayout = viewTopBrands.findViewById(R.id.skeletonTxtEoaBrandsTitle);
        skeletonLayout.showSkeleton();
        LinearLayout llEoaBrands = viewTopBrands.findViewById(R.id.llEoaBrands);
        for (int i = 0; i < llEoaBrands.getChildCount(); i++) {
            View viewBrand = llEoaBrands.getChildAt(i);
            // Re-shows slots that showTopBrands hid when fewer than four brands arrived.
            viewBrand.setVisibility(View.VISIBLE);
            skeletonLayout = viewBrand.findViewById(R.id.skeletonIvEoaBrand);
            skeletonLayout.showSkeleton();
        }
    }

    /**
     * Empty here; clickListenerLogin calls it.
     */
    public void onLoginClicked() {
    }

    /**
     * True means the failure was handled by showing the full-screen error, so onError skips the
     * dialog.
     */
    private boolean processResultForFailure(DataResult dr) {
        if (dr.failed()) {
            displayMajorError();
            return true;
        }
        return false;
    }

    /**
     * Hides the content scroll view, then swaps in a fresh full-size error view as the root's last
     * child so it draws on top; the root view v must be a RelativeLayout for the casts below. The
     * content stays hidden even when the inflater check stops the overlay from being added.
     */
    public void displayMajorError() {
        v.findViewById(R.id.svContent).setVisibility(View.GONE);
        if (isLayoutInflaterInvalid()) {
            return;
        }

        if (this.viewErrorMajor != null) {
            ((RelativeLayout) v).removeView(this.viewErrorMajor);
        }
        this.viewErrorMajor = getLayoutInflater().inflate(R.layout.view_error_major, null);
        ((RelativeLayout) v).addView(viewErrorMajor, ((RelativeLayout) v).getChildCount());
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) viewErrorMajor.getLayoutParams();
        rp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        rp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        viewErrorMajor.setLayoutParams(rp);

        ((TextView) this.viewErrorMajor.findViewById(R.id.txtErrorMajorDesc)).setText(getErrorStringResId());
    }

    /**
     * Message resource shown in the major error overlay.
     */
    protected int getErrorStringResId() {
        return R.string.eoa_err_major;
    }

    /**
     * Makes the content visible again and detaches the overlay; viewErrorMajor returns to null,
     * which also stops refreshIfNeeded from forcing reloads.
     */
    public void removeMajorError() {
        v.findViewById(R.id.svContent).setVisibility(View.VISIBLE);
        if (this.viewErrorMajor == null) return;

        ((RelativeLayout) v).removeView(this.viewErrorMajor);
        this.viewErrorMajor = null;
    }
// endregion ===============

    // region:: ================== EVENT ================
    protected void onDgcClick(ShopDigitalCard card) {
        // Passes the logged-in user's username as MSISDN, or an empty string for guests, and the
        // card's action as the category id; started from the fragment, so the result returns to
        // it.
        if (getActivity() == null) return;

        Intent intent = new Intent(getActivity(), ActivityDgc.class);
        intent.putExtra("MSISDN", vivaProfile.isLoggedIn() ? vivaProfile.getUsername() : "");
        intent.putExtra("CATEGORY_ID", card.getAction());
        startActivityForResult(intent, 2147);
    }


    /**
     * Maps a plan's category id to an ordering flow; an id not listed opens nothing, but the
     * analytics event is sent either way. The five SIM ids differ only in line type and SIM type,
     * while "simselfactivation" opens the activation tutorial.
     */
    protected void onFeaturedPlanClicked(ShopFeaturedPlan plan) {
        switch (plan.getCategoryId()) {
            case "orderpostpaidvoicesim":
                openEoaOrderPostpaidVoiceSim(plan.getId());
                break;
            case "orderpostpaidbbsim":
                openEoaOrderPostpaidBBSim(plan.getId());
                break;
            case "orderprepaidvoicesim":
                openEoaOrderPrepaidVoiceSim(plan.getId());
                break;
            case "orderprepaidbbsim":
                openEoaOrderPrepaidBBSim(plan.getId());
                break;
            case "orderhbbsim":
                openEoaOrderHomeBBSim(plan.getId());
                break;
            case "simselfactivation":
                openActivateSimOrder();
                break;
        }

        // Uses the id variant with sort order 0, "featured_plans" in the title slot and no tag.
        segmentEvent(plan.getSegmentEventName(), plan.getId(), 0, "featured_plans", null);
    }

    /**
     * Postpaid data SIM order for a resident user, preselecting the tapped plan. It is started
     * from the activity, so the result goes to the activity rather than this fragment; the four
     * sibling methods below follow the same pattern.
     */
    protected void openEoaOrderPostpaidBBSim(String planId) {
        if (getActivity() == null) return;

        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setSimType(SimOrder.SimType.DATA);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);

        Intent intent = new Intent(getActivity(), ActivityEoaPlans.class);
        intent.putExtra("FEATURED_PLAN_ID", planId);
        intent.putExtra("SimOrder", simOrder);
        getActivity().startActivityForResult(intent, 2132);
    }

    /**
     * Postpaid voice SIM order for a resident user.
     */
    protected void openEoaOrderPostpaidVoiceSim(String planId) {
        if (getActivity() == null) return;

        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setSimType(SimOrder.SimType.VOICE);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);

        Intent intent = new Intent(getActivity(), ActivityEoaPlans.class);
        intent.putExtra("FEATURED_PLAN_ID", planId);
        intent.putExtra("SimOrder", simOrder);
        getActivity().startActivityForResult(intent, 2132);
    }

    /**
     * Prepaid data SIM order for a resident user.
     */
    protected void openEoaOrderPrepaidBBSim(String planId) {
        if (getActivity() == null) return;

        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.PREPAID);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        simOrder.setSimType(SimOrder.SimType.DATA);

        Intent intent = new Intent(getActivity(), ActivityEoaPlans.class);
        intent.putExtra("FEATURED_PLAN_ID", planId);
        intent.putExtra("SimOrder", simOrder);
        getActivity().startActivityForResult(intent, 2132);
    }

    /**
     * Prepaid voice SIM order for a resident user.
     */
    protected void openEoaOrderPrepaidVoiceSim(String planId) {
        if (getActivity() == null) return;

        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.PREPAID);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        simOrder.setSimType(SimOrder.SimType.VOICE);

        Intent intent = new Intent(getActivity(), ActivityEoaPlans.class);
        intent.putExtra("FEATURED_PLAN_ID", planId);
        intent.putExtra("SimOrder", simOrder);
        getActivity().startActivityForResult(intent, 2132);
    }

    /**
     * Home broadband order: a postpaid line with the HBB SIM type.
     */
    protected void openEoaOrderHomeBBSim(String planId) {
        if (getActivity() == null) return;

        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        simOrder.setSimType(SimOrder.SimType.HBB);

        Intent intent = new Intent(getActivity(), ActivityEoaPlans.class);
        intent.putExtra("FEATURED_PLAN_ID", planId);
        intent.putExtra("SimOrder", simOrder);
        getActivity().startActivityForResult(intent, 2132);
    }

    /**
     * Hands over the discount from the last load, which is null if no load has succeeded yet.
     */
    protected void openActivateSimOrder() {
        if (getActivity() == null) return;

        Intent intent = new Intent(getActivity(), ActivityActivateSimTutorial.class);
        intent.putExtra("SAS_DISCOUNT", selfActivationSimDiscount);
        getActivity().startActivityForResult(intent, 2194);
    }

    /**
     * Opens the digital card screen with no extras, unlike onDgcClick, which passes the user and a
     * category.
     */
    public void onViewAllDgcClicked() {
        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), ActivityDgc.class);
        startActivityForResult(intent, 2146);
    }


    /**
     * Opens the cart as an ekyc3 step with an empty DeviceOrder and the session id of the loaded
     * homepage data; under a host that is not an ActivityMainScreenBase nothing happens, not even
     * the analytics event. checkAutoOpenPages also calls it for CART.
     */
    public void onCartClicked() {
        if (getActivity() != null && getActivity() instanceof ActivityMainScreenBase) {
            ((ActivityMainScreenBase) getActivity()).openEkyc3ActivityStep(ActivityEoaCart.class,
                    new DeviceOrder(),
                    EoaDataHandler.getInstance().getEoaHomepageData().getSessionId(),
                    null,
                    2127);
            Analytics.with(getActivity()).track("Cart Clicked");
        }
    }

    /**
     * Starts device configuration with the tapped item's device preselected, then logs the product
     * id, the item's sort order, the trending section title and the nudge text.
     */
    protected void onDeviceClicked(ShopTrendingDevice device) {
        if (device == null) return;

        if (getActivity() != null && getActivity() instanceof ActivityMainScreenBase) {
            DeviceOrder deviceOrder = new DeviceOrder();
            deviceOrder.setSelectedDevice(device.getDevice());

            ((ActivityMainScreenBase) getActivity()).openEkyc3ActivityStep(ActivityEoaDeviceConfig.class,
                    deviceOrder,
                    EoaDataHandler.getInstance().getEoaHomepageData().getSessionId(),
                    null,
                    2128);

            segmentEvent(
                    device.getSegmentEventName(),
                    device.getDevice().getProductId(),
                    device.getSortOrder(),
                    EoaDataHandler.getInstance().getEoaHomepageData() != null ? EoaDataHandler.getInstance().getEoaHomepageData().getTrendingDevicesTitle() : null,
                    device.getNudgeText()
            );
        }
    }

    /**
     * Deep-link variant: the order carries only the device id, and the session id is read from
     * getEoaData rather than from the homepage data used by the tap handler.
     */
    protected void onDeviceClicked(String actionLink, String deviceId) {
        if (deviceId == null) return;

        if (getActivity() != null && getActivity() instanceof ActivityMainScreenBase) {
            DeviceOrder deviceOrder = new DeviceOrder();
            deviceOrder.setDeviceID(deviceId);

            ((ActivityMainScreenBase) getActivity()).openEkyc3ActivityStep(ActivityEoaDeviceConfig.class,
                    deviceOrder,
                    EoaDataHandler.getInstance().getEoaData().getSessionID(),
                    null,
                    2128);

            // Action-link variant with channel "native", sort order -999, the deep-link URL as
            // action link and no title or tag.
            segmentEvent("device_config", "native", -999, actionLink, null, null);
        }
    }


    /**
     * Navigates by the banner's action type and link, then logs with "top_banners" in the title
     * slot and no tag.
     */
    protected void onTopBannerClicked(ShopTopBanner topBanner) {
        if (topBanner == null) return;
        onActionLink(topBanner.getTitle(), topBanner.getActionType(), topBanner.getActionLink());
        segmentEvent(topBanner.getSegmentEventName(), topBanner.getActionType(), topBanner.getSortOrder(), topBanner.getActionLink(), "top_banners", null);
    }

    /**
     * Logs the first quick-access section title as the event title and the link's nudge text as
     * tag.
     */
    protected void onQuickAccess1LinkClicked(ShopQuickAccess qa) {
        if (qa == null) return;
        onActionLink(qa.getTitle(), qa.getActionType(), qa.getActionLink());
        segmentEvent(qa.getSegmentEventName(),
                qa.getActionType(),
                qa.getSortOrder(),
                qa.getActionLink(),
                EoaDataHandler.getInstance().getEoaHomepageData() != null ? EoaDataHandler.getInstance().getEoaHomepageData().getQuickAccess1Title() : null,
                qa.getNudgeText());
    }

    /**
     * Same as the first quick-access handler but with the second section's title.
     */
    protected void onQuickAccess2LinkClicked(ShopQuickAccess qa) {
        if (qa == null) return;
        onActionLink(qa.getTitle(), qa.getActionType(), qa.getActionLink());
        segmentEvent(qa.getSegmentEventName(),
                qa.getActionType(),
                qa.getSortOrder(),
                qa.getActionLink(),
                EoaDataHandler.getInstance().getEoaHomepageData() != null ? EoaDataHandler.getInstance().getEoaHomepageData().getQuickAccess2Title() : null,
                qa.getNudgeText());
    }


    /**
     * An action type of "id", in any case, opens the product listing for this category with its id
     * and title; any other type goes through onActionLink. The two paths log through different
     * segmentEvent variants: the id variant for listings, the action-link variant otherwise.
     */
    protected void onCategoryClicked(ShopCategory category) {
        if (category == null) return;
        if (getActivity() == null || !(getActivity() instanceof ActivityMainScreenBase)) return;

        if (category.getActionType().equalsIgnoreCase("id")) {
            DeviceOrder deviceOrder = new DeviceOrder();
            deviceOrder.setSessionId(EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());

            Intent intent = new Intent(getActivity(), ActivityProductListing.class);
            intent.putExtra("DeviceCategory", new DeviceCategory(category.getId(), category.getTitle(), ""));

            ((ActivityMainScreenBase) getActivity()).openEkyc3ActivityStep(intent,
                    deviceOrder,
                    deviceOrder.getSessionId(),
                    null, 2131);
            segmentEvent(category.getSegmentEventName(),
                    category.getId(),
                    category.getSortOrder(),
                    EoaDataHandler.getInstance().getEoaHomepageData() != null ? EoaDataHandler.getInstance().getEoaHomepageData().getCategoriesTitle() : null,
                    category.getNudgeText());
            return;
        }
        onActionLink(category.getTitle(), category.getActionType(), category.getActionLink());
        segmentEvent(category.getSegmentEventName(),
                category.getActionType(),
                category.getSortOrder(),
                category.getActionLink(),
                EoaDataHandler.getInstance().getEoaHomepageData() != null ? EoaDataHandler.getInstance().getEoaHomepageData().getCategoriesTitle() : null,
                category.getNudgeText());
    }

    /**
     * Deep-link listing for a given category with no search; used for DEVICE_LISTING without a
     * URL.
     */
    protected void onCategoryClicked(DeviceCategory category) {
        if (category == null) return;

        if (getActivity() != null && getActivity() instanceof ActivityMainScreenBase) {
            DeviceOrder deviceOrder = new DeviceOrder();
            deviceOrder.setSessionId(EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());

            Intent intent = new Intent(getActivity(), ActivityProductListing.class);
            intent.putExtra("DeviceCategory", category);

            ((ActivityMainScreenBase) getActivity()).openEkyc3ActivityStep(intent,
                    deviceOrder,
                    deviceOrder.getSessionId(),
                    null,
                    2131);

            segmentEvent("device_listing", "native", -999, null, null, null);
        }
    }

    /**
     * Listing with a category and an optional search text from a deep link.
     */
    protected void onCategoryClicked(String actionLink, String search, DeviceCategory category) {
        if (category == null) return;

        if (getActivity() != null && getActivity() instanceof ActivityMainScreenBase) {
            DeviceOrder deviceOrder = new DeviceOrder();
            deviceOrder.setSessionId(EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());

            Intent intent = new Intent(getActivity(), ActivityProductListing.class);
            intent.putExtra("DeviceCategory", category);
            intent.putExtra("SEARCH", search);

            ((ActivityMainScreenBase) getActivity()).openEkyc3ActivityStep(intent,
                    deviceOrder,
                    deviceOrder.getSessionId(),
                    null,
                    2131);

            segmentEvent("device_listing", "native", -999, actionLink, null, null);
        }
    }

    /**
     * Listing filtered by both category and brand, with an optional search text.
     */
    protected void onCategoryFilteredClicked(String actionLink, String search, DeviceCategory category, String brand) {
        if (category == null) return;

        if (getActivity() != null && getActivity() instanceof ActivityMainScreenBase) {
            DeviceOrder deviceOrder = new DeviceOrder();
            deviceOrder.setSessionId(EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());

            Intent intent = new Intent(getActivity(), ActivityProductListing.class);
            intent.putExtra("DeviceCategory", category);
            intent.putExtra("BRAND_ID", brand);
            intent.putExtra("SEARCH", search);

            ((ActivityMainScreenBase) getActivity()).openEkyc3ActivityStep(intent,
                    deviceOrder,
                    deviceOrder.getSessionId(),
                    null,
                    2131);

            segmentEvent("device_listing", "native", -999, actionLink, null, null);
        }
    }

    /**
     * Generic action link; logs the lifestyle section title and no tag.
     */
    protected void onEntertainmentLinkClicked(ShopEntertainment entertainment) {
        if (entertainment == null) return;
        onActionLink(entertainment.getTitle(), entertainment.getActionType(), entertainment.getActionLink());
        segmentEvent(entertainment.getSegmentEventName(), entertainment.getActionType(), entertainment.getSortOrder(), entertainment.getActionLink(),
                EoaDataHandler.getInstance().getEoaHomepageData() != null ? EoaDataHandler.getInstance().getEoaHomepageData().getEntertainmentTitle() : null,
                null);
    }

    /**
     * Wow deals carry no title of their own, so an empty title goes to onActionLink, which uses it
     * only for web views.
     */
    protected void onWowDealClicked(ShopWow wow) {
        if (wow == null) return;
        onActionLink("", wow.getActionType(), wow.getActionLink());
        segmentEvent(wow.getSegmentEventName(), wow.getActionType(), wow.getSortOrder(), wow.getActionLink(),
                EoaDataHandler.getInstance().getEoaHomepageData() != null ? EoaDataHandler.getInstance().getEoaHomepageData().getWowDealsTitle() : null,
                null);
    }


    /**
     * Brand tiles also pass an empty title to onActionLink.
     */
    protected void onBrandClicked(ShopTopBrand brand) {
        if (brand == null) return;
        onActionLink("", brand.getActionType(), brand.getActionLink());
        segmentEvent(brand.getSegmentEventName(), brand.getActionType(), brand.getSortOrder(), brand.getActionLink(),
                EoaDataHandler.getInstance().getEoaHomepageData() != null ? EoaDataHandler.getInstance().getEoaHomepageData().getTopBrandsTitle() : null,
                null);
    }

    /**
     * Deep-link listing by brand only; no DeviceCategory extra is set on the intent.
     */
    protected void onBrandClicked(String actionLink, String search, String brandID) {
        if (brandID == null) return;

        if (getActivity() != null && getActivity() instanceof ActivityMainScreenBase) {
            DeviceOrder deviceOrder = new DeviceOrder();
            deviceOrder.setSessionId(EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());

            Intent intent = new Intent(getActivity(), ActivityProductListing.class);
            intent.putExtra("BRAND_ID", brandID);
            intent.putExtra("SEARCH", search);

            ((ActivityMainScreenBase) getActivity()).openEkyc3ActivityStep(intent,
                    deviceOrder,
                    deviceOrder.getSessionId(),
                    null,
                    2131);
            segmentEvent("device_listing", "native", -999, actionLink, null, null);
        }

    }

    /**
     * Logs with "quick_Services" in the title slot and the service's nudge text as tag.
     */
    protected void onQuickServiceClicked(ShopQuickService quickService) {
        if (quickService == null) return;
        onActionLink(quickService.getTitle(), quickService.getActionType(), quickService.getActionLink());
        segmentEvent(quickService.getSegmentEventName(), quickService.getActionType(), quickService.getSortOrder(), quickService.getActionLink(), "quick_Services", quickService.getNudgeText());
    }

    /**
     * Opens a link through ActivityMainScreen, a narrower host check than the
     * ActivityMainScreenBase used by the listing and cart handlers; under another host the tap
     * does nothing. A "native" action type, in any case, opens a native screen with the user
     * profile; everything else opens a web view titled with title.
     */
    protected void onActionLink(String title, String actionType, String actionLink) {
        if (getActivity() == null || !(getActivity() instanceof ActivityMainScreen)) return;

        // Adds the stored discount as a query parameter, e.g. a discount of 20 turns
        // "simselfactivation" into "simselfactivation?discount=20"; with no discount the link is
        // unchanged.
        if (actionLink != null && actionLink.equalsIgnoreCase("simselfactivation")) {
            actionLink += selfActivationSimDiscount == null ? "" : "?discount=" + selfActivationSimDiscount;
        }

        if (actionType.equalsIgnoreCase("native")) {
            ((ActivityMainScreen) getActivity()).openNativeScreen(actionLink, vivaProfile);
        } else {
            ((ActivityMainScreen) getActivity()).openWebview(actionLink, title);
        }
    }

    // endregion ==============

    // region:: ========= View All =============
    private void onViewAllQuickAccessClick() {
        // Hands over the second quick-access list and title from the data handler's last homepage
        // data, plus the discount, so the full-list screen shows the same links as the homepage.
        if (isLayoutInflaterInvalid()) return;
        Intent intent = new Intent(getActivity(), ActivityEoaQuickAccess.class);
        intent.putExtra("TITLE", EoaDataHandler.getInstance().getEoaHomepageData().getQuickAccess2Title());
        intent.putExtra("SELF_ACTIVATION_SIM_DISCOUNT", selfActivationSimDiscount);
        intent.putParcelableArrayListExtra("ShopQuickAccessLIST", EoaDataHandler.getInstance().getEoaHomepageData().getQuickAccessLinks2());

        startActivityForResult(intent, 2144);
    }

    /**
     * Same pattern for featured plans, using the featured-plans title and list.
     */
    private void onViewAllFeaturedPlansClick() {
        if (isLayoutInflaterInvalid()) return;
        Intent intent = new Intent(getActivity(), ActivityEoaFeaturedPlans.class);
        intent.putExtra("TITLE", EoaDataHandler.getInstance().getEoaHomepageData().getFeaturedPlansTitle());
        intent.putExtra("SELF_ACTIVATION_SIM_DISCOUNT", selfActivationSimDiscount);
        intent.putParcelableArrayListExtra("ShopFeaturedPlanLIST", EoaDataHandler.getInstance().getEoaHomepageData().getFeaturedPlans());

        startActivityForResult(intent, 2145);
    }
    // endregion ===============

}
