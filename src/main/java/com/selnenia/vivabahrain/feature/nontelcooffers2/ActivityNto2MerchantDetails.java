/*
 * Shows one merchant's details and its vouchers, split into an available tab and a redeemed tab in
 * a ViewPager2. The merchant comes either parceled in the launching intent or by ID, in which case
 * the full non-telco offer list is fetched on a worker thread and searched for that ID. Header
 * views are filled directly, while the voucher fragments are driven through updateAllFragments
 * with string commands. After each update the pager is resized to the current fragment's measured
 * height. Voucher redemptions and reloads set the updated flag, which goBack reports to the caller
 * as a REFRESH extra.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.MerchantVoucher;
import com.selnenia.vivabahrain.feature.nontelcooffers2.adapter.StateAdapterNto2Vouchers;
import com.selnenia.vivabahrain.feature.recharge.model.RechargeAmount;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.segment.analytics.Analytics;

import java.util.ArrayList;

public class ActivityNto2MerchantDetails extends ActionBarActivityBase {

    /**
     * Created by createStateAdapter in initialize; fillTabs and getFragmentById cast it to
     * StateAdapterNto2Vouchers, so an override of createStateAdapter has to return that type.
     */
    protected FragmentStateAdapter adapter = null;
    protected ViewPager2 vpVouchers;
    protected Toolbar toolbar;
    /**
     * Null until it arrives in the intent or loadMerchant finds a matching ID; most view code
     * dereferences it without a check.
     */
    protected Merchant merchant = null;
    protected String merchantId = null;
    /**
     * Set after a voucher moves to redeemed or after a reload, and read only by goBack.
     */
    protected boolean updated = false;

    /**
     * Holds the last successful result of loadMerchant; it stays null when the merchant came from
     * the intent.
     */
    protected ParseProvider.MerchantsResult merchantsResult;

    @Override
    protected void hookInsets(View view) {
        // Pads left, right and bottom from the insets; the top argument is the view's current top
        // position, passed through unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());

            // Takes the larger of the two bottoms so the keyboard wins while it is open, e.g. a
            // 48px navigation bar and an 800px keyboard give 800.
            int bottomPadding = Math.max(systemBarsInsets.bottom, imeInsets.bottom);
            v.setPadding(systemBarsInsets.left,
                    v.getTop(),
                    systemBarsInsets.right,
                    bottomPadding);
            // Insets are returned unconsumed, so child views still receive them.
            return windowInsets;
        });
    }

    /**
     * Empty hook for subclasses; onCreate calls it before initialize.
     */
    protected void loadComponents() {

    }

    @Override
    protected void onRestoreState(Bundle bundle) {
        // Only the ID is restored, not the merchant object.
        merchantId = bundle.getString("MERCHANT_ID");
    }

    @Override
    protected void onSaveState(Bundle bundle) {
        // Prefers the loaded merchant's ID and falls back to the bare ID while loading is still
        // pending.
        if (merchant != null)
            bundle.putString("MERCHANT_ID", merchant.getId());
        else
            bundle.putString("MERCHANT_ID", merchantId);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_nto2_merchant_details;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BACK_TO_MERCHANT=1 is checked first and wins over the request-code branch; it refetches
        // the merchant and marks the screen updated.
        if (data != null && data.hasExtra("BACK_TO_MERCHANT") && data.getIntExtra("BACK_TO_MERCHANT", 0) == 1) {
            if (merchant != null) {
                this.updated = true;
                loadMerchant(merchant.getId());
            }
        } else if ((requestCode == 2124 || requestCode == 2123 || requestCode == 2125)
                && data != null
                && data.hasExtra("MerchantVoucher")) {

            // The returned voucher is moved into the redeemed list before the rating prompt is
            // shown.
            updateVoucher((MerchantVoucher) data.getParcelableExtra("MerchantVoucher"));
            showRateOnStore();

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.nto_merchants_details, true);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

        // At least one of the two extras is required; otherwise the activity closes at once.
        if (getIntent() != null && (getIntent().hasExtra("Merchant") || getIntent().hasExtra("Merchant_ID"))) {

            merchant = (Merchant) getIntent().getParcelableExtra("Merchant");
            // loadComponents and initialize must run before loadMerchant, which uses vpVouchers
            // and the skeleton views set up here.
            loadComponents();
            initialize();
            // Intent values are provisional; a successful loadMerchant overwrites all four from
            // the server result.
            exclusiveRewardsRechargeAmounts = getIntent().getParcelableArrayListExtra("RechargeAmountLIST");
            exclusiveRewardsRechargeAmountsImage = getIntent().getStringExtra("RECHARGE_AMOUNTS_IMAGE");
            nudgeType = getIntent().getStringExtra("NUDGE_TYPE");
            isVoice = getIntent().getIntExtra("IS_VOICE", 0) == 1;

            if (merchant != null) {
                merchantId = merchant.getId();
                showMerchantDetails();
                if (merchant.getLocation() != null) {
                    Analytics.with(this).screen("NTS – Vendor with Location");
                } else {
                    Analytics.with(this).screen("NTS – Vendor Details");
                }
            } else {
                String merchant_id = getIntent().getStringExtra("Merchant_ID");
                // With no Merchant_ID extra, it falls back to whatever the merchantId field
                // currently holds.
                loadMerchant(merchant_id == null ? merchantId : merchant_id);
            }

        } else {
            finish();
        }
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void goBack() {
        // Returns REFRESH=1 only when something changed; otherwise it finishes without a result
        // intent.
        if (updated) {
            Intent intent = new Intent();
            intent.putExtra("REFRESH", 1);
            finishWithIntent(intent);
        } else {
            finish();
        }
    }

    /**
     * True while the toolbar's up arrow is shown; the scroll listener flips it only when the limit
     * is crossed.
     */
    protected boolean scrollingDown = true;
    /**
     * Zero means not yet read; the scroll listener fills it lazily from a dimension resource.
     */
    protected int scrollLimit = 0;

    /**
     * Reads merchant at click time; showMerchantDetails attaches it only when the terms are
     * non-empty.
     */
    protected final View.OnClickListener clickListenerMenu = view -> openExternal(merchant.getTerms());

    /**
     * Order must match the adapter's pages, because the mediator labels tabs by position.
     */
    protected int[] getTabTitles() {
        return new int[]{
                R.string.nto2_merchant_details_available_vouchers,
                R.string.nto2_merchant_details_redeemed_vouchers
        };
    }

    protected FragmentStateAdapter createStateAdapter() {
        return new StateAdapterNto2Vouchers(this, merchant);
    }

    /**
     * Replaces each tab's view with the adapter's custom view; it must run after the mediator has
     * created the tabs.
     */
    protected void fillTabs(TabLayout tabLayout) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) tab.setCustomView(((StateAdapterNto2Vouchers) adapter).getTabView(i, 0));
        }
    }

    protected void initialize() {
        ((ViewGroup) findViewById(R.id.llContent)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        ((ViewGroup) findViewById(R.id.llRoundedContent)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        ((NestedScrollView) findViewById(R.id.nsvContent)).setOnScrollChangeListener(scrollChangeListener);
        // The CHANGING transitions enabled above animate the content when adjustViewPagerHeight
        // changes the pager's height.
        adapter = createStateAdapter();
        vpVouchers = findViewById(R.id.vpVouchers);
        // With only two tabs, a limit of 2 keeps the other page created too, so broadcasts and
        // height lookups can reach both fragments.
        vpVouchers.setOffscreenPageLimit(2);
        vpVouchers.setAdapter(adapter);
        TabLayout tabs = findViewById(R.id.tabs);
        int[] finalTitles = getTabTitles();
        // attach() creates one tab per adapter page; fillTabs depends on those tabs already
        // existing.
        new TabLayoutMediator(tabs, vpVouchers, (tab, i) -> tab.setText(finalTitles[i])).attach();
        fillTabs(tabs);
        tabs.addOnTabSelectedListener(tabSelectedListener);
        vpVouchers.registerOnPageChangeCallback(pageChangeCallBack);
    }

    protected void loadMerchant(String merchant_id) {
        this.merchantId = merchant_id;
        // Returns to the first tab without animation before the skeletons are shown.
        vpVouchers.setCurrentItem(0, false);
        displaySkeletons();
        // Fetches every non-telco offer off the main thread, then handler.post hands the result
        // back to the UI thread.
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getNonTelcoOffers(true);
            handler.post(() -> {
                // A true result from preProcessResult means the base class has already dealt with
                // the result.
                if (preProcessResult(dataResult)) return;
                else if (dataResult.failed()) {
                    if (dataResult.failedWithApiError()) {
                        displayApiError(dataResult.getApiError(), this::finish);
                    } else {
                        displayErrorDialog(dataResult, this::finish);
                    }
                } else if (!dataResult.hasValidData(ParseProvider.MerchantsResult.class)) {
                    displayErrorDialog(getString(R.string.err_generic), this::finish);
                } else {
                    merchantsResult = (ParseProvider.MerchantsResult) dataResult.getData();
                    // Server values replace the recharge data taken from the intent.
                    exclusiveRewardsRechargeAmounts = merchantsResult.recommendedRechargeAmounts;
                    exclusiveRewardsRechargeAmountsImage = merchantsResult.rechargeNtoBanner;
                    nudgeType = merchantsResult.nudgeType;
                    isVoice = merchantsResult.isVoice();
                    // Case-insensitive match on ID; the loop variable shadows the field, so the
                    // match is assigned through this.merchant.
                    for (Merchant merchant : merchantsResult.merchants) {
                        if (merchant.getId().equalsIgnoreCase(merchant_id)) {
                            this.merchant = merchant;
                            break;
                        }
                    }
                    // If no ID matches, this.merchant keeps its previous value, so on a reload the
                    // old merchant is shown again and the error appears only when it was null.
                    hideSkeletons();
                    if (this.merchant != null) {
                        showMerchantDetails();
                        // The loop variable is out of scope here, so this reads the field.
                        if (merchant.getLocation() != null) {
                            Analytics.with(this).screen("NTS – Vendor with Location");
                        } else {
                            Analytics.with(this).screen("NTS – Vendor Details");
                        }
                    } else {
                        displayErrorDialog(R.string.err_generic, this::finish);
                    }
                }
            });
        }).start();
    }

    /**
     * Replaces title and address with placeholders and hides the header icons until data arrives.
     */
    protected void displaySkeletons() {
        ((SkeletonLayout) findViewById(R.id.skeletonTitle)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonAddress)).showSkeleton();

        findViewById(R.id.ivMenu).setVisibility(View.GONE);
        findViewById(R.id.ivHala).setVisibility(View.GONE);
        findViewById(R.id.ivMenuShadow).setVisibility(View.GONE);
        // Fragments receive the command through the adapter once the UI reports itself loaded.
        updateAllFragments("DISPLAY_SKELETONS");
    }

    protected void hideSkeletons() {
        ((SkeletonLayout) findViewById(R.id.skeletonTitle)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.skeletonAddress)).showOriginal();
        // Only the menu icon is restored here; showMerchantDetails decides the final visibility of
        // the menu, the ivHala badge and the shadow.
        findViewById(R.id.ivMenu).setVisibility(View.VISIBLE);
        updateAllFragments("HIDE_SKELETONS");
    }

    protected void showMerchantDetails() {
        ((TextView) findViewById(R.id.txtTitle)).setText(merchant.getName());
        ((TextView) findViewById(R.id.txtAddress)).setText(merchant.getAddress());

        // With no Hala status the shadow is GONE; with it the shadow is INVISIBLE and still takes
        // up space.
        findViewById(R.id.ivHala).setVisibility(merchant.isHalaMerchant(null) ? View.VISIBLE : View.GONE);
        findViewById(R.id.ivMenuShadow).setVisibility(merchant.isHalaMerchant(null) ? View.INVISIBLE : View.GONE);

        // Hidden first so a merchant without terms never keeps an icon left over from earlier.
        findViewById(R.id.ivMenu).setVisibility(View.GONE);
        if (merchant.getTerms() != null && !merchant.getTerms().isEmpty()) {
            findViewById(R.id.ivMenu).setVisibility(View.VISIBLE);
            findViewById(R.id.ivMenu).setOnClickListener(clickListenerMenu);
        }

        // Hands the merchant to the voucher fragments.
        updateAllFragments("SHOW_DETAILS", merchant);

        loadBackDropImage();
    }

    protected void loadBackDropImage() {
        ImageView ivMerchantBackDrop = findViewById(R.id.ivMerchantBackDrop);
        // Tries the memory cache first; on a miss it clears the image and fetches it. Both paths
        // set the bitmap after a 500 ms delay.
        Bitmap cached = DataAccess.getInstance().getImageFromMemory(merchant.getImageHead(), null, ImageCacheProvider.IMAGETYPE.BACKDROP);
        if (cached == null) {
            ivMerchantBackDrop.setImageBitmap(null);
            DataAccess.getInstance().getImage(merchant.getImageHead(), null, true, ImageCacheProvider.IMAGETYPE.BACKDROP, bitmap -> {
                handler.postDelayed(() -> {
                    ivMerchantBackDrop.setImageBitmap(bitmap);
                }, 500);
            });
        } else handler.postDelayed(() -> {
            ivMerchantBackDrop.setImageBitmap(cached);
        }, 500);
    }

    /**
     * Matches on both typeId and originalRowId, case-insensitively, searching available vouchers
     * first and then exclusive rewards. The match is removed, the returned voucher goes to the
     * front of the redeemed list, and the redeemed tab (index 1) is selected. With no match
     * nothing changes and updated stays as it was.
     */
    protected void updateVoucher(MerchantVoucher voucher) {
        for (MerchantVoucher voucher_merchant : merchant.getVouchersAvailable()) {
            if (voucher.getTypeId().equalsIgnoreCase(voucher_merchant.getTypeId())
                    && voucher.getOriginalRowId().equalsIgnoreCase(voucher_merchant.getOriginalRowId())) {
                // The method returns right after the removal, so iteration never continues over
                // the changed list.
                merchant.getVouchersAvailable().remove(voucher_merchant);
                merchant.getVouchersRedeemded().add(0, voucher);
                showMerchantDetails();
                this.updated = true;
                vpVouchers.setCurrentItem(1, true);
                return;
            }
        }
        // Reached only when no available voucher matched.
        for (MerchantVoucher voucher_merchant : merchant.getVouchersExclusiveRewards()) {
            if (voucher.getTypeId().equalsIgnoreCase(voucher_merchant.getTypeId())
                    && voucher.getOriginalRowId().equalsIgnoreCase(voucher_merchant.getOriginalRowId())) {
                merchant.getVouchersExclusiveRewards().remove(voucher_merchant);
                merchant.getVouchersRedeemded().add(0, voucher);
                showMerchantDetails();
                this.updated = true;
                vpVouchers.setCurrentItem(1, true);
                break;
            }
        }
    }

    /**
     * Deferred through waitForLoadedUI; after the fragments are updated, the pager is resized to
     * fit the page now shown.
     */
    protected void updateAllFragments(Object... args) {
        waitForLoadedUI(() -> {
            if (vpVouchers.getAdapter() != null) {
                ((StateAdapterNto2Vouchers) vpVouchers.getAdapter()).updateAllFragments(args);
                adjustViewPagerHeight(vpVouchers.getCurrentItem());
            }
        });
    }

    protected Fragment getFragmentById(int position) {
        return ((StateAdapterNto2Vouchers) adapter).getFragmentById(position);
    }

    /**
     * Empty hook called after every scroll event.
     */
    protected void onNestedScrollChanged(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

    }

    /**
     * Hysteresis around scrollLimit: with a limit of 200, scrolling down to 200 or more hides the
     * up arrow once, and scrolling back up to 200 or less restores it and reapplies the back icon.
     */
    protected final NestedScrollView.OnScrollChangeListener scrollChangeListener = (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
        if (scrollLimit == 0)
            scrollLimit = (int) getResources().getDimension(R.dimen.nto_merchant_details_scroll_limit);
        if (oldScrollY > scrollY) {
            if (!scrollingDown && scrollY <= this.scrollLimit) {
                scrollingDown = true;
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
                }
            }
        } else {
            if (scrollingDown && scrollY >= this.scrollLimit) {
                scrollingDown = false;
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            }
        }
        onNestedScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY);
    };

    protected ViewPager2.OnPageChangeCallback pageChangeCallBack = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Skips resizing when pages are selected before initialize has created the adapter.
            if (adapter == null) return;
            adjustViewPagerHeight(position);
        }
    };

    /**
     * Ignores positions other than the current item. It measures the fragment at its exact width
     * with unspecified height to get the full content height. The work is posted so the view has a
     * width first, and the pager height is set only when it differs. The cast needs the pager to
     * sit in a LinearLayout.
     */
    public void adjustViewPagerHeight(int position) {
        if (vpVouchers.getCurrentItem() == position) {
            if (getFragmentById(position) == null) return;
            View view = getFragmentById(position).getView();
            if (view != null) {
                view.postDelayed(() -> {
                    view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    if (vpVouchers.getLayoutParams().height != view.getMeasuredHeight()) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vpVouchers.getLayoutParams();
                        layoutParams.height = view.getMeasuredHeight();
                        vpVouchers.setLayoutParams(layoutParams);
                    }
                }, 0);
            }
        }
    }

    /**
     * Recolours the custom tab title: primary colour when selected, the other colour otherwise.
     */
    protected final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tab.getCustomView() != null) {
                ((TextView) tab.getCustomView().findViewById(R.id.txtTabTitle))
                        .setTextColor(ContextCompat.getColor(ActivityNto2MerchantDetails.this, R.color.colorPrimary));
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            if (tab.getCustomView() != null) {
                ((TextView) tab.getCustomView().findViewById(R.id.txtTabTitle))
                        .setTextColor(ContextCompat.getColor(ActivityNto2MerchantDetails.this, R.color.coloronboardingtext));
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * Filled from the intent in onCreate and replaced by loadMerchant; the public getter exposes
     * it.
     */
    protected ArrayList<RechargeAmount> exclusiveRewardsRechargeAmounts = null;

    public ArrayList<RechargeAmount> getExclusiveRewardsRechargeAmounts() {
        return exclusiveRewardsRechargeAmounts;
    }

    protected String exclusiveRewardsRechargeAmountsImage = null;

    public String getExclusiveRewardsRechargeAmountsImage() {
        return exclusiveRewardsRechargeAmountsImage;
    }

    protected String nudgeType = null;

    public String getNudgeType() {
        return nudgeType;
    }

    /**
     * The true default lasts only until onCreate; a missing IS_VOICE extra there yields false.
     */
    protected boolean isVoice = true;

    public boolean isVoice() {
        return isVoice;
    }

}
