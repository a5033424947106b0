/*
 * Shows one non-telco offer merchant with its name, address, backdrop image, map preview and
 * vouchers split into available, redeemed and upcoming lists. The merchant comes either as a
 * parcel in the launch intent or, given only an id, from a background fetch of all merchants
 * during which skeleton placeholders are shown. Tapping a voucher opens its terms or redeem screen
 * for a result; a voucher returned by either is moved from available to redeemed and the whole
 * screen is rebuilt. When closed after such a move, the activity finishes with a refresh flag so
 * the caller can reload, and a scroll listener hides the toolbar's up button once the content
 * scrolls past a set limit.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.MerchantVoucher;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

public class ActivityNtoMerchantDetails extends ActionBarActivityBase
{
    // Arguments
    private Merchant   merchant = null;
    private Toolbar    toolbar;
    /**
     * Set by updateVoucher after a voucher is moved to redeemed; goBack reads it to choose between
     * returning a refresh intent and a plain finish.
     */
    private boolean    updated      = false;
    /**
     * True while the up button is shown; the scroll listener flips it only when crossing
     * scrollLimit, so each direction of change is applied once rather than on every scroll event.
     */
    private boolean scrollingDown = true;
    /**
     * Lazily read from a dimension on the first scroll event; zero means "not read yet", so a
     * dimension that resolves to zero is read again on every event.
     */
    private int     scrollLimit   = 0;

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {
        // Get merchant
        this.merchant = savedInstanceState.getParcelable("MERCHANT");
    }

    @Override
    protected void onSaveState(Bundle outState)
    {
        // Set merchant
        outState.putParcelable("MERCHANT", this.merchant);
    }

    @Override
    protected int getContentView()
    {
        return R.layout.activity_nto_merchant_details;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Check for request code (2123: voucher terms, 2124: redeem voucher)
        if ((requestCode == 2123 ||
                requestCode == 2124) &&
                data != null && data.hasExtra("MerchantVoucher"))
        {
            // Updated
            this.updateVoucher((MerchantVoucher) data.getParcelableExtra("MerchantVoucher"));
        }
        else
        {
            // Call super
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate()
    {
        // Initialize
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.nto_merchants_details, true);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

        // Check if we have intent data
        if (this.getIntent() == null || (!this.getIntent().hasExtra("Merchant") && !this.getIntent().hasExtra("Merchant_ID")))
        {
            finish();
            return;
        }

        // Get merchant
        this.merchant = this.getIntent().getParcelableExtra("Merchant");

        this.loadComponents();

        // Initialize
        this.initialize();

        // Screen tracking tags the visit by whether the merchant has a location; loadMerchant
        // repeats the same choice after a fetch.
        if (this.merchant != null)
        {
            // Display merchant details
            this.showMerchantDetails();

            // Send tracking
            if (this.merchant.getLocation() != null) Analytics.with(this).screen("NTS – Vendor with Location");
            else Analytics.with(this).screen("NTS – Vendor Details");
        }
        else
        {
            // Load merchant
            this.loadMerchant(this.getIntent().getStringExtra("Merchant_ID"));
        }
    }

    @Override
    protected boolean onToolbarBackPressed()
    {
        // Go back
        this.goBack();

        // Return
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Go back
        this.goBack();
    }

    @Override
    public void goBack()
    {
        // Check for updates
        if (this.updated)
        {
            // The extra REFRESH=1 tells the caller that voucher lists changed; finishWithIntent is
            // handed the intent rather than calling finish directly.
            Intent intent = new Intent();
            intent.putExtra("REFRESH", 1);
            this.finishWithIntent(intent);
        }
        else
        {
            // Finish with cancel
            this.finish();
        }
    }

    private void initialize()
    {
        NestedScrollView nestedScroll = findViewById(R.id.nsvContent);
        nestedScroll.setOnScrollChangeListener(this.scrollChangeListener);
    }

    /**
     * Skeletons appear at once; the network call runs on a plain thread and all view work is
     * posted back through handler. The merchant is found by a case-insensitive id match over the
     * full merchant list, taking the first hit; a null id matches nothing because
     * equalsIgnoreCase(null) is false. Each failure path shows a dialog whose dismiss action
     * finishes the activity.
     */
    private void loadMerchant(final String merchantId)
    {
        // Initialize
        this.displaySkeletons();

        // Load merchant
        new Thread(() ->
        {
            // Get non-telco offers merchants
            DataResult result = DataAccess.getInstance().getNonTelcoOffers(true);

            // preProcessResult returning true means the result was already dealt with, so nothing
            // else is done here.
            handler.post(() ->
            {
                // Check for errors
                if (preProcessResult(result)) return;
                if (result.failed())
                {
                    if (result.failedWithApiError())
                    {
                        // Api error
                        displayApiError(result.getApiError(), ActivityNtoMerchantDetails.this::finish);
                    }
                    else
                    {
                        // General error
                        displayErrorDialog(result, ActivityNtoMerchantDetails.this::finish);
                    }

                    return;
                }
                else if (!result.hasValidData(ParseProvider.MerchantsResult.class))
                {
                    // Invalid data
                    displayErrorDialog(ActivityNtoMerchantDetails.this.getString(R.string.err_generic), ActivityNtoMerchantDetails.this::finish);
                    return;
                }

                // Search for merchant
                for (Merchant merchantResult : ((ParseProvider.MerchantsResult) result.getData()).merchants)
                {
                    // Check for merchant
                    if (merchantResult.getId().equalsIgnoreCase(merchantId))
                    {
                        // Found
                        ActivityNtoMerchantDetails.this.merchant = merchantResult;
                        break;
                    }
                }

                // Hide skeletons
                ActivityNtoMerchantDetails.this.hideSkeletons();

                if (ActivityNtoMerchantDetails.this.merchant != null)
                {
                    // Display merchant details
                    ActivityNtoMerchantDetails.this.showMerchantDetails();

                    // Send tracking
                    if (ActivityNtoMerchantDetails.this.merchant.getLocation() != null) Analytics.with(ActivityNtoMerchantDetails.this).screen("NTS – Vendor with Location");
                    else Analytics.with(ActivityNtoMerchantDetails.this).screen("NTS – Vendor Details");
                }
                else
                    ActivityNtoMerchantDetails.this.displayErrorDialog(R.string.err_generic, ActivityNtoMerchantDetails.this::finish);
            });
        }).
                start();
    }

    /**
     * Placeholder state while loading: title, address and two sample voucher rows show skeletons,
     * and text that has no skeleton (dates, terms, section headers, location label) is hidden. The
     * backdrop gets a flat grey background until an image arrives.
     */
    private void displaySkeletons()
    {
        // Initialize
        ((SkeletonLayout) findViewById(R.id.skeletonTitle)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonAddress)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonAvailableVouchers)).showSkeleton();
        final View viewVoucher1 = findViewById(R.id.viewVoucher1);
        ((SkeletonLayout) viewVoucher1.findViewById(R.id.skeletonVoucherIcon)).showSkeleton();
        ((SkeletonLayout) viewVoucher1.findViewById(R.id.skeletonVoucherTitle)).showSkeleton();
        viewVoucher1.findViewById(R.id.txtValidationDate).setVisibility(View.GONE);
        viewVoucher1.findViewById(R.id.txtViewTerms).setVisibility(View.GONE);
        ((SkeletonLayout) viewVoucher1.findViewById(R.id.skeletonBtnRedeem)).showSkeleton();
        final View viewVoucher2 = findViewById(R.id.viewVoucher2);
        ((SkeletonLayout) viewVoucher2.findViewById(R.id.skeletonVoucherIcon)).showSkeleton();
        ((SkeletonLayout) viewVoucher2.findViewById(R.id.skeletonVoucherTitle)).showSkeleton();
        viewVoucher2.findViewById(R.id.txtValidationDate).setVisibility(View.GONE);
        viewVoucher2.findViewById(R.id.txtViewTerms).setVisibility(View.GONE);
        ((SkeletonLayout) viewVoucher2.findViewById(R.id.skeletonBtnRedeem)).showSkeleton();
        findViewById(R.id.txtUpcomingVouchers).setVisibility(View.GONE);
        findViewById(R.id.txtRedeemdeVouchers).setVisibility(View.GONE);
        findViewById(R.id.txtLocation).setVisibility(View.GONE);
        findViewById(R.id.ivMerchantBackDrop).setBackgroundColor(ContextCompat.getColor(ActivityNtoMerchantDetails.this, R.color.colorlightgray));
    }

    /**
     * Clears llAvailableVouchers and restores the top skeletons, making the section headers and
     * location label visible again; displayVouchers and showMerchantDetails then hide whichever of
     * them are empty.
     */
    private void hideSkeletons()
    {
        // Initialize
        ((LinearLayout) findViewById(R.id.llAvailableVouchers)).removeAllViews();
        ((SkeletonLayout) findViewById(R.id.skeletonTitle)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.skeletonAddress)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.skeletonAvailableVouchers)).showOriginal();
        findViewById(R.id.txtUpcomingVouchers).setVisibility(View.VISIBLE);
        findViewById(R.id.txtRedeemdeVouchers).setVisibility(View.VISIBLE);
        findViewById(R.id.txtLocation).setVisibility(View.VISIBLE);
    }

    /**
     * Also run by updateVoucher to rebuild after a voucher moves; it can be repeated because each
     * voucher container is emptied before being refilled.
     */
    private void showMerchantDetails()
    {
        // Initialize
        if (this.merchant.getLocation() == null)
        {
            findViewById(R.id.llLocation).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.llLocation).setVisibility(View.VISIBLE);
            final TextView txtViewLocation = findViewById(R.id.txtViewLocation);
            // The "view location" text is rendered as HTML with a link callback; the tracking
            // event carries the merchant name as its label, unlike the map-tap event.
            setTextViewHTML(txtViewLocation, this.getString(R.string.nto_merchant_details_viewlocation), (id) ->
            {
                // Open location
                this.openGoogleMaps(this.merchant.getLocationStr(), this.merchant.getName(), "15");

                // Send tracking
                Analytics.with(this).track("NTS – Location Clicked", new Properties().putValue("Label", this.merchant.getName()));
            });
        }

        // Initialize UI
        ((TextView) findViewById(R.id.txtTitle)).setText(this.merchant.getName());
        ((TextView) findViewById(R.id.txtAddress)).setText(this.merchant.getAddress());
        this.loadBackDropImage();

        // Display vouchers
        this.displayVouchers();

        // Display location
        if (this.merchant.getLocation() != null) this.showLocation();
        else
        {
            findViewById(R.id.txtLocation).setVisibility(View.GONE);
            findViewById(R.id.ivMap).setVisibility(View.GONE);
        }
    }

    /**
     * The memory cache is checked first and its result set even when null, which clears any
     * earlier bitmap; on a miss the image is fetched and the callback posts the view update
     * through handler.
     */
    private void loadBackDropImage()
    {
        // Initialize
        final ImageView ivBackDrop = findViewById(R.id.ivMerchantBackDrop);

        // Check for cached image
        Bitmap cacheResult = DataAccess.getInstance().getImageFromMemory(this.merchant.getImageHead(), null, ImageCacheProvider.IMAGETYPE.BACKDROP);
        ivBackDrop.setImageBitmap(cacheResult);
        if (cacheResult == null)
        {
            // Get specified image
            DataAccess.getInstance().getImage(this.merchant.getImageHead(), null, true, ImageCacheProvider.IMAGETYPE.BACKDROP, (bitmap) ->
            {
                // Done
                handler.post(() -> ivBackDrop.setImageBitmap(bitmap));
            });
        }
    }

    /**
     * Each of the three sections is shown by default and hidden, header included, when its list is
     * empty. Available vouchers use a separate layout through getViewVoucherAvailable; redeemed
     * and upcoming share getViewVoucher and are then styled in place.
     */
    private void displayVouchers()
    {
        // Available vouchers
        final LinearLayout llAvailableVouchers = findViewById(R.id.llAvailableVouchers);
        llAvailableVouchers.removeAllViews();
        llAvailableVouchers.setVisibility(View.VISIBLE);
        findViewById(R.id.txtAvailableVouchers).setVisibility(View.VISIBLE);

        // Redeemd vouchers
        llAvailableVouchers.removeAllViews();
        final LinearLayout llRedeemdeVouchers = findViewById(R.id.llRedeemedVouchers);
        llRedeemdeVouchers.removeAllViews();
        llRedeemdeVouchers.setVisibility(View.VISIBLE);
        findViewById(R.id.txtRedeemdeVouchers).setVisibility(View.VISIBLE);

        // Upcoming vouchers
        final LinearLayout llUpcomingVouchers = findViewById(R.id.llUpcomingVouchers);
        llUpcomingVouchers.removeAllViews();
        llUpcomingVouchers.setVisibility(View.VISIBLE);
        findViewById(R.id.txtUpcomingVouchers).setVisibility(View.VISIBLE);


        // Available vouchers
        if (this.merchant.getVouchersAvailable().size() == 0)
        {
            findViewById(R.id.txtAvailableVouchers).setVisibility(View.GONE);
            llAvailableVouchers.setVisibility(View.GONE);
        }
        else
        {
            // Iterate through available vouchers
            for (MerchantVoucher voucher : this.merchant.getVouchersAvailable())
            {
                // Add new view
                llAvailableVouchers.addView(this.getViewVoucherAvailable(voucher));
            }
        }

        // Redeemded vouchers
        if (this.merchant.getVouchersRedeemded().size() == 0)
        {
            findViewById(R.id.txtRedeemdeVouchers).setVisibility(View.GONE);
            llRedeemdeVouchers.setVisibility(View.GONE);
        }
        else
        {
            // Iterate through redeemded vouchers
            for (MerchantVoucher voucher : this.merchant.getVouchersRedeemded())
            {
                // Add new view
                final View view = this.getViewVoucher(voucher);
                // Redeemed rows are dimmed to 65% opacity, lose the redeem button and show the
                // check icon instead.
                view.setAlpha(0.65f);
                ((TextView) view.findViewById(R.id.txtViewTerms)).setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
                view.findViewById(R.id.btnRedeem).setVisibility(View.GONE);
                view.findViewById(R.id.ivCheck).setVisibility(View.VISIBLE);
                llRedeemdeVouchers.addView(view);
            }
        }

        // Upcoming vouchers
        if (this.merchant.getVouchersUpcoming().size() == 0)
        {
            findViewById(R.id.txtUpcomingVouchers).setVisibility(View.GONE);
            llUpcomingVouchers.setVisibility(View.GONE);
        }
        else
        {
            // Iterate through upcoming vouchers
            for (MerchantVoucher voucher : this.merchant.getVouchersUpcoming())
            {
                // Add new view
                final View view = this.getViewVoucher(voucher);
                // Upcoming rows cannot be redeemed; the same check view is reused to show a lock
                // icon.
                view.findViewById(R.id.btnRedeem).setVisibility(View.GONE);

                // Set visible locked icon
                final ImageView ivCheck = view.findViewById(R.id.ivCheck);
                ivCheck.setVisibility(View.VISIBLE);
                ivCheck.setImageResource(R.drawable.ic_nto_icon_lock);
                llUpcomingVouchers.addView(view);
            }
        }
    }

    /**
     * Builds a static map request centred on and marked at the merchant's location string, sized
     * to the full screen width by half of it; a 1080-pixel-wide screen gives "1080x540". The full
     * URL is the cache key, so the same merchant on a different screen width is fetched again.
     */
    private void showLocation()
    {
        // Initialize
        final ImageView ivMap = findViewById(R.id.ivMap);
        // Round image corners
        Environment.roundImageViewCorners(ivMap, this.getResources().getDimensionPixelSize(R.dimen.nto_merchant_view_corner));
        String imageUrl = Environment.GOOGLE_STATICMAP_URL +
                "YOUR_GOOGLE_MAPS_API_KEY" +
                "&center=" + this.merchant.getLocationStr() +
                "&zoom=16&size=" + Environment.getScreenSize(this).x + "x" + Environment.getScreenSize(this).x / 2 +
                "&markers=color:purple%7C" + this.merchant.getLocationStr();
        // Same cache-then-fetch pattern as loadBackDropImage, but with the NORMAL image type.
        Bitmap cacheResult = DataAccess.getInstance().getImageFromMemory(imageUrl, null, ImageCacheProvider.IMAGETYPE.NORMAL);
        ivMap.setImageBitmap(cacheResult);
        // Check if we need to download image
        if (cacheResult == null)
        {
            // Get specified image
            DataAccess.getInstance().getImage(imageUrl, null, true, ImageCacheProvider.IMAGETYPE.NORMAL, (bitmap) ->
            {
                // Done
                handler.post(() -> ivMap.setImageBitmap(bitmap));
            });
        }

        // Add click event
        ivMap.setOnClickListener(this.clickListenerMap);
    }

    /**
     * Builds a redeemed or upcoming voucher row. The voucher is stored as the tag of the terms
     * text, redeem button and content area, so the shared click listeners can read back which
     * voucher was tapped.
     */
    private View getViewVoucher(MerchantVoucher voucher)
    {
        // Create layout view
        final View viewVoucher = this.getLayoutInflater().inflate(R.layout.view_nto_voucher, null);

        // Setup view
        ((TextView) viewVoucher.findViewById(R.id.txtVoucherTitle)).setText(voucher.getHead());
        // validTo is expected as yyyy-MM-dd and shown as dd MMM yyyy inside the "valid until"
        // string.
        String validUntil = String.format(this.getString(R.string.nto_merchant_details_validuntil), Environment.convertDateFormat(voucher.getValidTo(), "yyyy-MM-dd", "dd MMM yyyy"));
        ((TextView) viewVoucher.findViewById(R.id.txtValidationDate)).setText(validUntil);
        // Load voucher image
        ImageView ivVoucherIcon = viewVoucher.findViewById(R.id.ivVoucherIcon);
        // Cleared first so the row shows no image until Picasso finishes; noPlaceholder keeps it
        // empty meanwhile. Every row uses the merchant's tail image, not an image of its own.
        ivVoucherIcon.setImageBitmap(null);
        Picasso.get().load(this.merchant.getImageTail()).noPlaceholder().into(ivVoucherIcon);

        // Set click listener
        final TextView txtViewTerms = viewVoucher.findViewById(R.id.txtViewTerms);
        txtViewTerms.setTag(voucher);
        txtViewTerms.setOnClickListener(this.clickListenerViewTerms);
        final Button btnRedeem = viewVoucher.findViewById(R.id.btnRedeem);
        btnRedeem.setTag(voucher);
        btnRedeem.setOnClickListener(this.clickListenerRedeem);
        viewVoucher.findViewById(R.id.clVoucherContent).setTag(voucher);
        viewVoucher.findViewById(R.id.clVoucherContent).setOnClickListener(this.clickListenerViewTerms);

        // Return
        return viewVoucher;
    }

    /**
     * Available-voucher row built from a second layout; it loads no icon, and its tap area is
     * viewClick instead of clVoucherContent.
     */
    private View getViewVoucherAvailable(MerchantVoucher voucher)
    {
        // Create layout view
        final View viewVoucher = this.getLayoutInflater().inflate(R.layout.view_nto2_voucher, null);

        // Setup view
        ((TextView) viewVoucher.findViewById(R.id.txtVoucherTitle)).setText(voucher.getHead());
        String validUntil = String.format(getString(R.string.nto_merchant_details_validuntil), Environment.convertDateFormat(voucher.getValidTo(), "yyyy-MM-dd", "dd MMM yyyy"));
        ((TextView) viewVoucher.findViewById(R.id.txtValidationDate)).setText(validUntil);

        // Set click listener
        final TextView txtViewTerms = viewVoucher.findViewById(R.id.txtViewTerms);
        txtViewTerms.setTag(voucher);
        txtViewTerms.setOnClickListener(this.clickListenerViewTerms);
        final Button btnRedeem = viewVoucher.findViewById(R.id.btnRedeem);
        btnRedeem.setTag(voucher);
        btnRedeem.setOnClickListener(this.clickListenerRedeem);
        viewVoucher.findViewById(R.id.viewClick).setTag(voucher);
        viewVoucher.findViewById(R.id.viewClick).setOnClickListener(this.clickListenerViewTerms);

        // Return
        return viewVoucher;
    }

    /**
     * One instance serves every row; the voucher comes from the tapped view's tag set in the row
     * builders.
     */
    private final OnSingleClickListener clickListenerViewTerms = new OnSingleClickListener()
    {
        @Override
        public void onPerformClick(View view)
        {
            // Call listener
            ActivityNtoMerchantDetails.this.onViewTermsClicked((MerchantVoucher) view.getTag());
        }
    };

    /**
     * Matches on both type id and row id, case-insensitively; the returned voucher object, not the
     * old one, is added to redeemed. The loop ends right after the removal so the iterator never
     * advances over the changed list, and at most one voucher is moved per result.
     */
    private void updateVoucher(MerchantVoucher voucherUpdated)
    {
        // Search for specified voucher in merchant available vouchers
        for (MerchantVoucher voucher : this.merchant.getVouchersAvailable())
        {
            // Compare type id and row id
            if (voucherUpdated.getTypeId().equalsIgnoreCase(voucher.getTypeId()) &&
                    voucherUpdated.getRowId().equalsIgnoreCase(voucher.getRowId()))
            {
                // Voucher found, remove it from merchant
                this.merchant.getVouchersAvailable().remove(voucher);

                // Add voucher to redeemded vouchers
                this.merchant.getVouchersRedeemded().add(voucherUpdated);

                // Display vouchers again
                this.showMerchantDetails();

                // Set updated
                this.updated = true;
                break;
            }
        }
    }

    private final OnSingleClickListener clickListenerRedeem = new OnSingleClickListener()
    {
        @Override
        public void onPerformClick(View view)
        {
            // Call listener
            ActivityNtoMerchantDetails.this.onRedeemVoucher((MerchantVoucher) view.getTag());
        }
    };

    /**
     * Opens the terms screen for a result under request code 2123, so a voucher returned from it
     * reaches updateVoucher through onActivityResult.
     */
    private void onViewTermsClicked(MerchantVoucher voucher)
    {
        Intent intent = new Intent(this, ActivityNtoVoucherTerms.class);
        intent.putExtra("Merchant", this.merchant);
        intent.putExtra("MerchantVoucher", voucher);
        this.startActivityForResult(intent, 2123);

        // Send tracking
        Analytics.with(this).track("NTS – View Voucher Terms Clicked", new Properties().putValue("label", "View Terms"));
    }

    /**
     * Same pattern with request code 2124; both screens receive the merchant and the voucher.
     */
    private void onRedeemVoucher(MerchantVoucher voucher)
    {
        // Start redeem voucher activity
        Intent intent = new Intent(this, ActivityNtoVoucherRedeem.class);
        intent.putExtra("MerchantVoucher", voucher);
        intent.putExtra("Merchant", this.merchant);
        this.startActivityForResult(intent, 2124);

        // Send tracking
        Analytics.with(this).track("NTS – Redeem Clicked", new Properties().putValue("label", "Redeem"));
    }

    /**
     * Guarded on location because the listener reads the location string; this event is sent
     * without the merchant-name label used by the text link.
     */
    private final View.OnClickListener clickListenerMap = view ->
    {
        // Check for location
        if (this.merchant.getLocation() == null) return;

        // Open location in google maps
        Analytics.with(this).track("NTS – Location Clicked");
        this.openGoogleMaps(this.merchant.getLocationStr(), this.merchant.getName(), "15");
    };

    /**
     * Scrolling down past the limit hides the up button; scrolling back up to or above the limit
     * restores it along with the back icon. With a limit of 200, moving from 150 to 250 takes the
     * else branch and hides it, and moving from 250 to 180 satisfies 180 <= 200 and shows it
     * again.
     */
    private final NestedScrollView.OnScrollChangeListener scrollChangeListener = (v, scrollX, scrollY, oldScrollX, oldScrollY) ->
    {
        // Get Scroll Limit
            if(this.scrollLimit == 0)
            {
                this.scrollLimit = (int) this.getResources().getDimension(R.dimen.nto_merchant_details_scroll_limit);
            }

        // Check for scroll direction
        if(oldScrollY > scrollY)
        {
            if(!this.scrollingDown && scrollY <= this.scrollLimit)
            {
                this.scrollingDown = true;
                if (getSupportActionBar() != null)
                {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    // The navigation icon is set again because it may not survive the up button
                    // being switched off and back on.
                    toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
                }
            }
        }
        else
            if(this.scrollingDown && scrollY >= this.scrollLimit)
            {
                this.scrollingDown = false;
                if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
    };

    private void loadComponents()
    {
    }
}
