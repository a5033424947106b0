/*
 * Shows featured shop plans from the launching intent as a grid, two per row, and sends a tap on a
 * plan to an order flow chosen by its category. onCreate calls initialize. initialize reads the
 * title, the self-activation discount and the plan list from intent extras, sets up the toolbar
 * and cart icon, then passes the list to showFeaturedPlans. showFeaturedPlans inflates one row per
 * pair of plans and fills each slot through displayFeaturedPlan. displayFeaturedPlan stores the
 * plan as the card's tag so one shared click listener can read it back. onResume refreshes the
 * cart badge for logged-in users.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.homepage;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaCart;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopFeaturedPlan;
import com.selnenia.vivabahrain.feature.guest.base.ActivityBaseGuestDispatcher;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ActivityEoaFeaturedPlans extends ActivityBaseGuestDispatcher {

    private final View.OnClickListener clickListenerCart = v -> openCart();
    /**
     * Casts the tapped view's tag back to a plan, which works because displayFeaturedPlan sets the
     * tag on the same container it attaches this listener to.
     */
    private final View.OnClickListener clickListenerFeaturedPlan = v -> openFeaturedPlan((ShopFeaturedPlan) v.getTag());
    /**
     * Stays null until initialize reads the extra, and is used only when a plan with the
     * "simselfactivation" category is tapped.
     */
    private String selfActivationSimDiscount = null;

    @Override
    protected void onCreate() {
        initialize();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_eoa_featured_plans;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guests are skipped here, so their badge keeps the layout's visibility; this runs on
        // every resume, so changes made in the cart show after returning.
        if (DataAccess.getInstance().getCurrentProfile().isLoggedIn()) {
            if (EoaDataHandler.getInstance().getCartPendingItems() > 0) {
                findViewById(R.id.ivCartItems).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ivCartItems).setVisibility(View.GONE);
            }
        }
    }

    private void initialize() {
        // Without an intent there is no plan list to render, so the screen closes.
        if (getIntent() == null) {
            finish();
            return;
        }

        String pageTitle = getIntent().getStringExtra("TITLE");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(pageTitle);
        pbLoading.setVisibility(View.GONE);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        changeStatusBarColor(R.color.colorwhite, false);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        selfActivationSimDiscount = getIntent().getStringExtra("SELF_ACTIVATION_SIM_DISCOUNT");
        // The plans arrive as a parcelable list under this key and are passed unchanged to
        // showFeaturedPlans.
        ArrayList<ShopFeaturedPlan> listFeaturedPlan = getIntent().getParcelableArrayListExtra("ShopFeaturedPlanLIST");

        // Only logged-in users get a clickable cart icon; for guests INVISIBLE hides it but keeps
        // its space in the toolbar.
        if (DataAccess.getInstance().getCurrentProfile().isLoggedIn()) {
            findViewById(R.id.ivCart).setVisibility(View.VISIBLE);
            findViewById(R.id.ivCart).setOnClickListener(clickListenerCart);
        } else {
            findViewById(R.id.ivCart).setVisibility(View.INVISIBLE);
        }

        showFeaturedPlans(listFeaturedPlan);
    }

    // Plans are laid out two per row; a row reserves tag space if either of its plans has a nudge text
    protected void showFeaturedPlans(ArrayList<ShopFeaturedPlan> listFeaturedPlan) {
        LinearLayout llContent = findViewById(R.id.llContent);
        llContent.removeAllViews();
        View rowView = null;
        boolean rowFlip = false;
        boolean hasTag = false;
        int count = 0;
        for (ShopFeaturedPlan featuredPlan : listFeaturedPlan) {
            // A false rowFlip means this plan opens a new row in the left slot, and hasTag is
            // decided here for both slots. For example, with plans A (no nudge), B (nudge) and C,
            // A checks B at count + 1 and sets hasTag true; B reuses it; C starts a new row and
            // has no next plan, so only C's own nudge counts.
            if (rowFlip == false) {
                if ((featuredPlan.getNudgeText() != null && !featuredPlan.getNudgeText().isEmpty())) {
                    hasTag = true;
                } else {
                    if (listFeaturedPlan.size() > count + 1 && (listFeaturedPlan.get(count + 1).getNudgeText() != null && !listFeaturedPlan.get(count + 1).getNudgeText().isEmpty())) {
                        hasTag = true;
                    } else {
                        hasTag = false;
                    }
                }
                // The row is inflated without a parent and added to llContent as soon as its first
                // slot is filled.
                rowView = getLayoutInflater().inflate(R.layout.view_eoa_hp_feature_plans_row, null);
                displayFeaturedPlan(rowView.findViewById(R.id.viewFeaturedPlan1), featuredPlan, hasTag);
                llContent.addView(rowView);
                rowFlip = true;
            } else {
                // The right slot reuses the rowView and hasTag set when the row was started.
                displayFeaturedPlan(rowView.findViewById(R.id.viewFeaturedPlan2), featuredPlan, hasTag);
                rowFlip = false;
            }
            count++;
        }
        // An odd number of plans leaves the last row with only its left slot filled, so the empty
        // right card is hidden but keeps its space.
        if (rowView != null && rowFlip == true)
            rowView.findViewById(R.id.viewFeaturedPlan2).setVisibility(View.INVISIBLE);
    }

    protected void displayFeaturedPlan(View view, ShopFeaturedPlan featureData, boolean hasTag) {
        ImageView ivEoaService = view.findViewById(R.id.ivEoaService);
        TextView txtEoaPlan = view.findViewById(R.id.txtEoaPlan);
        View viewEoaFeaturedPlanTag = view.findViewById(R.id.viewEoaFeaturedPlanTag);
        TextView txtEoaTag = view.findViewById(R.id.txtEoaTag);
        TextView txtEoaPlanPrice = view.findViewById(R.id.txtEoaPlanPrice);
        TextView txtEoaPlanOriginalPrice = view.findViewById(R.id.txtEoaPlanOriginalPrice);

        // Clears any earlier bitmap before Picasso loads in the background, so a plan without an
        // image shows an empty view.
        ivEoaService.setImageBitmap(null);
        if (featureData.getImage() != null && !featureData.getImage().isEmpty()) {
            Picasso.get().load(featureData.getImage()).into(ivEoaService);
        }
        txtEoaPlan.setText(featureData.getTitle());
        txtEoaPlanPrice.setText(featureData.getPrice());

        // Strikes through the whole original price, and when there is none, hides the field while
        // keeping its space.
        if (featureData.getOriginalPrice() != null && !featureData.getOriginalPrice().isEmpty()) {
            SpannableString spanString = new SpannableString(featureData.getOriginalPrice());
            spanString.setSpan(new StrikethroughSpan(), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtEoaPlanOriginalPrice.setText(spanString);
        } else {
            txtEoaPlanOriginalPrice.setVisibility(View.INVISIBLE);
        }

        if (featureData.getNudgeText() != null && !featureData.getNudgeText().isEmpty()) {
            // Tints the tag background with the plan's nudge background colour, trimmed and then
            // parsed.
            viewEoaFeaturedPlanTag.findViewById(R.id.clEoaTagContent).getBackground().setColorFilter(Color.parseColor(featureData.getNudgeBgColor().trim()), PorterDuff.Mode.SRC_ATOP);
            txtEoaTag.setText(featureData.getNudgeText());
            try {
                // A text colour that Color.parseColor rejects is ignored, which leaves the
                // layout's default text colour.
                txtEoaTag.setTextColor(Color.parseColor(featureData.getNudgeTextColor()));
            } catch (Exception ex) {

            }
        } else {
            // A plan without a nudge keeps an invisible placeholder when its row partner has one,
            // so both cards line up; otherwise the tag is removed.
            viewEoaFeaturedPlanTag.setVisibility((hasTag) ? View.INVISIBLE : View.GONE);
        }
        view.findViewById(R.id.clEoaFeaturePlanContainer).setTag(featureData);
        view.findViewById(R.id.clEoaFeaturePlanContainer).setOnClickListener(clickListenerFeaturedPlan);
    }

    private void openCart() {
        Intent intentCart = new Intent(ActivityEoaFeaturedPlans.this, ActivityEoaCart.class);
        intentCart.putExtra("CAN_GO_BACK", true);
        startActivityForResult(intentCart, 2127);
    }

    private void openFeaturedPlan(ShopFeaturedPlan shopFeaturedPlan) {
        // Categories not listed here do nothing when tapped, and self-activation passes the stored
        // discount instead of the plan id.
        switch (shopFeaturedPlan.getCategoryId()) {
            case "orderprepaidvoicesim":
                openEoaFeaturedOrderPrepaidVoiceSim(shopFeaturedPlan.getId());
                break;
            case "orderprepaidbbsim":
                openEoaFeaturedOrderPrepaidBBSim(shopFeaturedPlan.getId());
                break;
            case "orderhbbsim":
                openEoaFeaturedOrderHomeBBSim(shopFeaturedPlan.getId());
                break;
            case "orderpostpaidvoicesim":
                openEoaFeaturedOrderPostpaidVoiceSim(shopFeaturedPlan.getId());
                break;
            case "orderpostpaidbbsim":
                openEoaFeaturedOrderPostpaidBBSim(shopFeaturedPlan.getId());
                break;
            case "simselfactivation":
                openActivateSimOrder(selfActivationSimDiscount);
                break;
        }
    }
}
