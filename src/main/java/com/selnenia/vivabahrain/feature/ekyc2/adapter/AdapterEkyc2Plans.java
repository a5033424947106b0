/*
 * Builds the swipeable plan cards for a ViewPager: each page inflates one card layout, fills it
 * from an Ekyc2Plan, and branches on whether the plan is a SimPrepaidPlan or a SimPostpaidPlan to
 * choose price formatting, up to five feature rows and up to four deal icons. The constructors
 * scan the plan list once to decide whether any plan has tag text, and instantiateItem reads that
 * flag to decide whether untagged cards keep or drop the tag row's space. Taps on the details
 * area, the deals strip and the get-plan button read the plan back from the view's tag and forward
 * it to the IPlanListener given at construction. Info icons on feature rows open a
 * BottomSheetInternationalMinutes for the attribute or benefit stored in their tag. The pager owns
 * page lifetime: instantiateItem adds the card to the container and returns it as the page key,
 * and destroyItem removes it.
 */
package com.selnenia.vivabahrain.feature.ekyc2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetInternationalMinutes;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPrepaidPlan;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class AdapterEkyc2Plans extends PagerAdapter {
    /**
     * Used to inflate each card, read the postpaid description format string and create the
     * international-minutes bottom sheet.
     */
    private final Context             context;
    /**
     * Held by reference, not copied, so getCount and instantiateItem see later changes to the
     * caller's list. Under PagerAdapter rules the pager only picks those changes up after it is
     * told the data changed.
     */
    private final ArrayList<Ekyc2Plan> plans;

    /**
     * True when at least one plan had non-null tag text at construction time. It decides INVISIBLE
     * versus GONE for cards without a tag and is not recomputed if the list changes later.
     */
    private boolean tagEnabled = false;
    /**
     * Card whose selection styling clearPlanSelection resets; null means there is no card to
     * reset.
     */
    private View    selectedView = null;

    /**
     * May be null; every click handler checks it before forwarding, so with a null listener those
     * taps do nothing.
     */
    private IPlanListener planListener = null;

    private boolean isBB = false;

    /**
     * Shared by the info icon of every postpaid feature row. The tapped icon's tag must hold a
     * SimPostpaidPlan.Benefit, or the cast fails on tap.
     */
    private final OnSingleClickListener clickListenerBenefitInfo = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            showSheetBenefitInternationLimits((SimPostpaidPlan.Benefit) v.getTag());
        }
    };

    /**
     * Shared by the info icon of every prepaid feature row. The tapped icon's tag must hold a
     * SimPrepaidPlan.Attribute, or the cast fails on tap.
     */
    private final OnSingleClickListener clickListenerAttributeInfo = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            showSheetAttributeInternationLimits((SimPrepaidPlan.Attribute) v.getTag());
        }
    };

    /**
     * Scans plans until the first one with non-null tag text. An empty string still counts here,
     * although instantiateItem treats empty text as no tag. With an empty list the flag stays
     * false.
     */
    public AdapterEkyc2Plans(Context context, ArrayList<Ekyc2Plan> plans, IPlanListener listener) {
        this.context = context;
        this.plans   = plans;
        for ( Ekyc2Plan plan : plans ) {
            if (plan.getTagText() != null) {
                tagEnabled = true;
                break;
            }
        }
        this.planListener = listener;
    }

    /**
     * Same setup as the other constructor, and additionally stores isBB.
     */
    public AdapterEkyc2Plans(Context context, ArrayList<Ekyc2Plan> plans, boolean isBB, IPlanListener listener) {
        this.context = context;
        this.plans   = plans;
        for ( Ekyc2Plan plan : plans ) {
            if (plan.getTagText() != null) {
                tagEnabled = true;
                break;
            }
        }
        this.planListener = listener;
        this.isBB = isBB;
    }

    @Override
    public float getPageWidth(int position) {
        if (getCount() == 1) {
            return 1f;
        }
        return 0.87f;
    }

    @Override
    public int getCount() {
        return plans.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Ekyc2Plan plan = plans.get(position);

        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false, so the parent's layout params are applied without adding the
        // view. The addView at the end does the adding, which the pager contract requires.
        View        layout      = inflater.inflate(R.layout.view_ekyc2_plan_card, container, false);

        View llPlanTag = layout.findViewById(R.id.llPlanTag);
        // A tag row is shown only for non-null, non-empty text.
        if (plan.getTagText() != null && !plan.getTagText().isEmpty()) {
            llPlanTag.setVisibility(View.VISIBLE);
            ((TextView) layout.findViewById(R.id.txtPlanTag)).setText(plan.getTagText());
            // Color.parseColor throws IllegalArgumentException on a null or malformed color
            // string, so a plan with tag text needs a valid tag background color. SRC_ATOP tints
            // the row's background drawable while keeping its shape.
            llPlanTag.getBackground().setColorFilter(Color.parseColor(plan.getTagBackgroundColor()), PorterDuff.Mode.SRC_ATOP);

            // Without an icon name, a fixed fallback glyph is shown.
            if (plan.getTagIcon() != null && !plan.getTagIcon().isEmpty()) {
                ((TextView) layout.findViewById(R.id.txtPlanTagIcon)).setText(Environment.getFontIconCode(plan.getTagIcon()));
            } else {
                ((TextView) layout.findViewById(R.id.txtPlanTagIcon)).setText("\uF352");
            }
        } else {
            // Example: plan A has a tag and plan B has none, so tagEnabled is true. B's row is
            // then INVISIBLE and keeps its height, which lines B's content up with A's. If no plan
            // has tag text, the row is GONE and takes no space.
            llPlanTag.setVisibility( tagEnabled ? View.INVISIBLE : View.GONE );
        }

        ((TextView) layout.findViewById(R.id.txtPlanName)).setText(plan.getName());
        ((TextView) layout.findViewById(R.id.txtPlanDescription)).setText("");

        // Postpaid prices include VAT and are rounded up to one decimal place; other plans show
        // their stored price with trailing zeros stripped.
        if (plan instanceof  SimPostpaidPlan) {
            BigDecimal price = plan.getPriceWithVat();
            if (price == null) {
                // When the plan has no precomputed VAT price, Environment.getAmountWithVat derives
                // it from the base price.
                price = Environment.getAmountWithVat(plan.getPrice());
            }
            // Rounds away from zero to one decimal place. For example, 10.53 becomes 10.6, and
            // 12.00 becomes 12.0, which stripTrailingZeros then reduces to 12 before formatting.
            price = price.setScale(1, RoundingMode.UP);
            ((TextView) layout.findViewById(R.id.txtPlanPriceValue)).setText(Environment.formatBigDecimal(price.stripTrailingZeros(), 3).toPlainString());
        } else {
            ((TextView) layout.findViewById(R.id.txtPlanPriceValue)).setText(Environment.formatBigDecimal(plan.getPrice().stripTrailingZeros()).toPlainString());
        }

        ((TextView) layout.findViewById(R.id.txtPlanVatIncluded)).setText(R.string.ekyc2_plan_vatincluded);

        // When a minimum advance price exists, the plan price moves to the original-price slot
        // with a BD prefix. The main price text is replaced by the min-advance per-month text,
        // overwriting the value set just above.
        if ( plan.getMinAdvancePlanPrice() != null ) {
            layout.findViewById(R.id.txtPlanOriginalPrice  ).setVisibility( View.VISIBLE );
            layout.findViewById(R.id.llPlanOriginalPriceLine  ).setVisibility( View.VISIBLE );
            ((TextView) layout.findViewById(R.id.txtPlanOriginalPrice  )).setText( "BD " + Environment.formatBigDecimal(plan.getPrice().stripTrailingZeros()).toPlainString() );
            ((TextView) layout.findViewById(R.id.txtPlanPriceValue)).setText( plan.getMinAdvance().getPricePerMonth() );
        } else {
            String oldPrice = null;
            // compareTo is used instead of equals, so 0, 0.0 and 0.00 all count as no old price;
            // equals would tell them apart by scale.
            if ( plan.getOldPrice() != null && plan.getOldPrice().compareTo(BigDecimal.ZERO) != 0) {
                oldPrice = "BD " + Environment.formatBigDecimal(plan.getOldPrice().stripTrailingZeros()).toPlainString();
            }
            // The original-price text and its line view are always shown or hidden together.
            if (oldPrice == null) {
                layout.findViewById(R.id.txtPlanOriginalPrice  ).setVisibility( View.GONE );
                layout.findViewById(R.id.llPlanOriginalPriceLine  ).setVisibility( View.GONE );
            } else {
                layout.findViewById(R.id.txtPlanOriginalPrice  ).setVisibility( View.VISIBLE );
                layout.findViewById(R.id.llPlanOriginalPriceLine  ).setVisibility( View.VISIBLE );
                ((TextView) layout.findViewById(R.id.txtPlanOriginalPrice  )).setText( oldPrice );
            }
        }

        // All five feature slots start INVISIBLE, so unused slots keep their space, and each
        // branch below turns on only as many slots as it has entries. Example: three attributes
        // light slots 1 to 3 while slots 4 and 5 stay invisible; a sixth or later entry is never
        // shown.
        layout.findViewById(R.id.viewFeature1).setVisibility( View.INVISIBLE );
        layout.findViewById(R.id.viewFeature2).setVisibility( View.INVISIBLE );
        layout.findViewById(R.id.viewFeature3).setVisibility( View.INVISIBLE );
        layout.findViewById(R.id.viewFeature4).setVisibility( View.INVISIBLE );
        layout.findViewById(R.id.viewFeature5).setVisibility( View.INVISIBLE );
        // The price period label is visible by default and hidden only for prepaid plans.
        layout.findViewById(R.id.viewPlanPrice).findViewById( R.id.txtPlanPricePeriod  ).setVisibility( View.VISIBLE );

        if (plan instanceof SimPrepaidPlan) {
            layout.findViewById(R.id.viewPlanPrice).findViewById( R.id.txtPlanPricePeriod  ).setVisibility( View.GONE );

            SimPrepaidPlan plan2 = (SimPrepaidPlan) plan;

            // Slot n is filled only when the list has at least n entries. The icon text falls back
            // to a fixed glyph when the entry has no icon name.
            if ( !plan2.getCardAttributes().isEmpty() ) {
                layout.findViewById(R.id.viewFeature1).setVisibility( View.VISIBLE );
                ((TextView) layout.findViewById(R.id.viewFeature1).findViewById( R.id.txtPlanFeature  )).setText( plan2.getCardAttributes().get(0).getText() );
                ((TextView) layout.findViewById(R.id.viewFeature1).findViewById( R.id.txtPlanFeatureUnit  )).setText( plan2.getCardAttributes().get(0).getName() );
                ((TextView) layout.findViewById(R.id.viewFeature1).findViewById( R.id.txtPlanFeatureIcon  )).setText( plan2.getCardAttributes().get(0).getIcon() != null && plan2.getCardAttributes().get(0).getIcon().length() != 0 ? Environment.getFontIconCode( plan2.getCardAttributes().get(0).getIcon() ) : "\uF30B" );
                // The info icon is shown only for entries with additional data. Its tag carries
                // the attribute so that the shared listener can open the matching
                // international-minutes sheet.
                if ( plan2.getCardAttributes().get(0).hasAdditionalData() ) {
                    layout.findViewById(R.id.viewFeature1).findViewById( R.id.ivInfo ).setVisibility( View.VISIBLE );
                    layout.findViewById(R.id.viewFeature1).findViewById( R.id.ivInfo ).setTag( plan2.getCardAttributes().get(0) );
                    layout.findViewById(R.id.viewFeature1).findViewById( R.id.ivInfo ).setOnClickListener( clickListenerAttributeInfo );
                }
            }
            if ( plan2.getCardAttributes().size() > 1 ) {
                layout.findViewById(R.id.viewFeature2).setVisibility( View.VISIBLE );
                ((TextView) layout.findViewById(R.id.viewFeature2).findViewById( R.id.txtPlanFeature  )).setText( plan2.getCardAttributes().get(1).getText() );
                ((TextView) layout.findViewById(R.id.viewFeature2).findViewById( R.id.txtPlanFeatureUnit  )).setText( plan2.getCardAttributes().get(1).getName() );
                ((TextView) layout.findViewById(R.id.viewFeature2).findViewById( R.id.txtPlanFeatureIcon  )).setText( plan2.getCardAttributes().get(1).getIcon() != null && plan2.getCardAttributes().get(1).getIcon().length() != 0 ? Environment.getFontIconCode( plan2.getCardAttributes().get(1).getIcon() ) : "\uF30B" );
                if ( plan2.getCardAttributes().get(1).hasAdditionalData() ) {
                    layout.findViewById(R.id.viewFeature2).findViewById( R.id.ivInfo ).setVisibility( View.VISIBLE );
                    layout.findViewById(R.id.viewFeature2).findViewById( R.id.ivInfo ).setTag( plan2.getCardAttributes().get(1) );
                    layout.findViewById(R.id.viewFeature2).findViewById( R.id.ivInfo ).setOnClickListener( clickListenerAttributeInfo );
                }
            }
            if ( plan2.getCardAttributes().size() > 2 ) {
                layout.findViewById(R.id.viewFeature3).setVisibility( View.VISIBLE );
                ((TextView) layout.findViewById(R.id.viewFeature3).findViewById( R.id.txtPlanFeature  )).setText( plan2.getCardAttributes().get(2).getText() );
                ((TextView) layout.findViewById(R.id.viewFeature3).findViewById( R.id.txtPlanFeatureUnit  )).setText( plan2.getCardAttributes().get(2).getName() );
                ((TextView) layout.findViewById(R.id.viewFeature3).findViewById( R.id.txtPlanFeatureIcon  )).setText( plan2.getCardAttributes().get(2).getIcon() != null && plan2.getCardAttributes().get(2).getIcon().length() != 0 ? Environment.getFontIconCode( plan2.getCardAttributes().get(2).getIcon() ) : "\uF30B" );
                if ( plan2.getCardAttributes().get(2).hasAdditionalData() ) {
                    layout.findViewById(R.id.viewFeature3).findViewById( R.id.ivInfo ).setVisibility( View.VISIBLE );
                    layout.findViewById(R.id.viewFeature3).findViewById( R.id.ivInfo ).setTag( plan2.getCardAttributes().get(2) );
                    layout.findViewById(R.id.viewFeature3).findViewById( R.id.ivInfo ).setOnClickListener( clickListenerAttributeInfo );
                }
            }
            if ( plan2.getCardAttributes().size() > 3 ) {
                layout.findViewById(R.id.viewFeature4).setVisibility( View.VISIBLE );
                ((TextView) layout.findViewById(R.id.viewFeature4).findViewById( R.id.txtPlanFeature  )).setText( plan2.getCardAttributes().get(3).getText() );
                ((TextView) layout.findViewById(R.id.viewFeature4).findViewById( R.id.txtPlanFeatureUnit  )).setText( plan2.getCardAttributes().get(3).getName() );
                ((TextView) layout.findViewById(R.id.viewFeature4).findViewById( R.id.txtPlanFeatureIcon  )).setText( plan2.getCardAttributes().get(3).getIcon() != null && plan2.getCardAttributes().get(3).getIcon().length() != 0 ? Environment.getFontIconCode( plan2.getCardAttributes().get(3).getIcon() ) : "\uF30B" );
                if ( plan2.getCardAttributes().get(3).hasAdditionalData() ) {
                    layout.findViewById(R.id.viewFeature4).findViewById( R.id.ivInfo ).setVisibility( View.VISIBLE );
                    layout.findViewById(R.id.viewFeature4).findViewById( R.id.ivInfo ).setTag( plan2.getCardAttributes().get(3) );
                    layout.findViewById(R.id.viewFeature4).findViewById( R.id.ivInfo ).setOnClickListener( clickListenerAttributeInfo );
                }
            }
            // Fifth and last slot; attributes after index 4 have no slot.
            if ( plan2.getCardAttributes().size() > 4 ) {
                layout.findViewById(R.id.viewFeature5).setVisibility( View.VISIBLE );
                ((TextView) layout.findViewById(R.id.viewFeature5).findViewById( R.id.txtPlanFeature  )).setText( plan2.getCardAttributes().get(4).getText() );
                ((TextView) layout.findViewById(R.id.viewFeature5).findViewById( R.id.txtPlanFeatureUnit  )).setText( plan2.getCardAttributes().get(4).getName() );
                ((TextView) layout.findViewById(R.id.viewFeature5).findViewById( R.id.txtPlanFeatureIcon  )).setText( plan2.getCardAttributes().get(4).getIcon() != null && plan2.getCardAttributes().get(4).getIcon().length() != 0 ? Environment.getFontIconCode( plan2.getCardAttributes().get(4).getIcon() ) : "\uF30B" );
                if ( plan2.getCardAttributes().get(4).hasAdditionalData() ) {
                    layout.findViewById(R.id.viewFeature5).findViewById( R.id.ivInfo ).setVisibility( View.VISIBLE );
                    layout.findViewById(R.id.viewFeature5).findViewById( R.id.ivInfo ).setTag( plan2.getCardAttributes().get(4) );
                    layout.findViewById(R.id.viewFeature5).findViewById( R.id.ivInfo ).setOnClickListener( clickListenerAttributeInfo );
                }
            }

            // The deals strip appears only when the plan has exclusive deals. Its shadow view does
            // the opposite: it is GONE when deals are shown and INVISIBLE when they are not.
            if ( ! plan2.getExclusiveDeals().isEmpty() ) {
                View viewDeals = layout.findViewById( R.id.viewDeals );
                viewDeals.setVisibility( View.VISIBLE );
                layout.findViewById( R.id.viewDealsShadow ).setVisibility( View.GONE );
                // Tapping the strip reports the plan through onViewDetails, the same callback the
                // details area uses.
                viewDeals.setTag( plan );
                viewDeals.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onPerformClick(View v) {
                        if (planListener != null) {
                            planListener.onViewDetails( (Ekyc2Plan) v.getTag() );
                        }
                    }
                });
                // At most four deal icons are shown, one per slot: i from 0 to 3 maps to siv1 to
                // siv4. With six deals, four icons load and the plus wording is chosen because the
                // size exceeds 4; with exactly four deals, the plain wording is used.
                for ( int i=0 ; i < Math.min(4, plan2.getExclusiveDeals().size()) ; i++ ) {
                    SimPrepaidPlan.Attribute attr = plan2.getExclusiveDeals().get( i );

                    Integer resId = i == 0 ? R.id.siv1 : ( i == 1 ? R.id.siv2 : ( i == 2 ? R.id.siv3 : R.id.siv4 ) );

                    ImageView  iv = viewDeals.findViewById( resId );
                    iv.setVisibility( View.VISIBLE );
                    // Picasso loads the icon asynchronously into the ImageView, so the slot is
                    // made visible before the image arrives.
                    Picasso.get().load( attr.getIcon() ).into( iv );
                }
                ((TextView) viewDeals.findViewById( R.id.txtPlanDeals ) ).setText( plan2.getExclusiveDeals().size() > 4 ? R.string.ekyc2_plan_included_deals_plus : R.string.ekyc2_plan_included_deals );
            } else {
                layout.findViewById(R.id.viewDeals).setVisibility( View.GONE );
                layout.findViewById( R.id.viewDealsShadow ).setVisibility( View.INVISIBLE );
            }
        } else if (plan instanceof SimPostpaidPlan) {
            // Postpaid cards also get a description built from the contract duration and the
            // price, formatted with 2 passed to formatBigDecimal. This uses the base price, not
            // the VAT-inclusive figure shown as the main price.
            SimPostpaidPlan postPlan = (SimPostpaidPlan) plan;
            ((TextView) layout.findViewById(R.id.txtPlanDescription)).setText(  String.format( context.getString(R.string.ekyc2_plans_plan_desc), postPlan.getContractDuration(), Environment.formatBigDecimal( postPlan.getPrice(), 2 ).toPlainString() ) );

            // Same five-slot filling as the prepaid branch. The benefit's value is the main text,
            // and clickListenerBenefitInfo handles the info icon.
            if ( !postPlan.getCardBenefits().isEmpty() ) {
                layout.findViewById(R.id.viewFeature1).setVisibility( View.VISIBLE );
                ((TextView) layout.findViewById(R.id.viewFeature1).findViewById( R.id.txtPlanFeature  )).setText( postPlan.getCardBenefits().get(0).getValue() );
                ((TextView) layout.findViewById(R.id.viewFeature1).findViewById( R.id.txtPlanFeatureUnit  )).setText( postPlan.getCardBenefits().get(0).getName() );
                ((TextView) layout.findViewById(R.id.viewFeature1).findViewById( R.id.txtPlanFeatureIcon  )).setText( postPlan.getCardBenefits().get(0).getIcon() != null && !postPlan.getCardBenefits().get(0).getIcon().isEmpty() ? Environment.getFontIconCode( postPlan.getCardBenefits().get(0).getIcon() ) : "\uF30B" );
                // The benefit stored in the tag is what clickListenerBenefitInfo casts back when
                // the icon is tapped.
                if ( postPlan.getCardBenefits().get(0).hasAdditionalData() ) {
                    layout.findViewById(R.id.viewFeature1).findViewById( R.id.ivInfo ).setVisibility( View.VISIBLE );
                    layout.findViewById(R.id.viewFeature1).findViewById( R.id.ivInfo ).setTag( postPlan.getCardBenefits().get(0) );
                    layout.findViewById(R.id.viewFeature1).findViewById( R.id.ivInfo ).setOnClickListener( clickListenerBenefitInfo );
                }
            }
            if ( postPlan.getCardBenefits().size() > 1 ) {
                layout.findViewById(R.id.viewFeature2).setVisibility( View.VISIBLE );
                ((TextView) layout.findViewById(R.id.viewFeature2).findViewById( R.id.txtPlanFeature  )).setText( postPlan.getCardBenefits().get(1).getValue() );
                ((TextView) layout.findViewById(R.id.viewFeature2).findViewById( R.id.txtPlanFeatureUnit  )).setText( postPlan.getCardBenefits().get(1).getName() );
                ((TextView) layout.findViewById(R.id.viewFeature2).findViewById( R.id.txtPlanFeatureIcon  )).setText( postPlan.getCardBenefits().get(1).getIcon() != null && !postPlan.getCardBenefits().get(1).getIcon().isEmpty() ? Environment.getFontIconCode( postPlan.getCardBenefits().get(1).getIcon() ) : "\uF30B" );
                if ( postPlan.getCardBenefits().get(1).hasAdditionalData() ) {
                    layout.findViewById(R.id.viewFeature2).findViewById( R.id.ivInfo ).setVisibility( View.VISIBLE );
                    layout.findViewById(R.id.viewFeature2).findViewById( R.id.ivInfo ).setTag( postPlan.getCardBenefits().get(1) );
                    layout.findViewById(R.id.viewFeature2).findViewById( R.id.ivInfo ).setOnClickListener( clickListenerBenefitInfo );
                }
            }
            if ( postPlan.getCardBenefits().size() > 2 ) {
                layout.findViewById(R.id.viewFeature3).setVisibility( View.VISIBLE );
                ((TextView) layout.findViewById(R.id.viewFeature3).findViewById( R.id.txtPlanFeature  )).setText( postPlan.getCardBenefits().get(2).getValue() );
                ((TextView) layout.findViewById(R.id.viewFeature3).findViewById( R.id.txtPlanFeatureUnit  )).setText( postPlan.getCardBenefits().get(2).getName() );
                ((TextView) layout.findViewById(R.id.viewFeature3).findViewById( R.id.txtPlanFeatureIcon  )).setText( postPlan.getCardBenefits().get(2).getIcon() != null && postPlan.getCardBenefits().get(2).getIcon().length() != 0 ? Environment.getFontIconCode( postPlan.getCardBenefits().get(2).getIcon() ) : "\uF30B" );
                if ( postPlan.getCardBenefits().get(2).hasAdditionalData() ) {
                    layout.findViewById(R.id.viewFeature3).findViewById( R.id.ivInfo ).setVisibility( View.VISIBLE );
                    layout.findViewById(R.id.viewFeature3).findViewById( R.id.ivInfo ).setTag( postPlan.getCardBenefits().get(2) );
                    layout.findViewById(R.id.viewFeature3).findViewById( R.id.ivInfo ).setOnClickListener( clickListenerBenefitInfo );
                }
            }
            if ( postPlan.getCardBenefits().size() > 3 ) {
                layout.findViewById(R.id.viewFeature4).setVisibility( View.VISIBLE );
                ((TextView) layout.findViewById(R.id.viewFeature4).findViewById( R.id.txtPlanFeature  )).setText( postPlan.getCardBenefits().get(3).getValue() );
                ((TextView) layout.findViewById(R.id.viewFeature4).findViewById( R.id.txtPlanFeatureUnit  )).setText( postPlan.getCardBenefits().get(3).getName() );
                ((TextView) layout.findViewById(R.id.viewFeature4).findViewById( R.id.txtPlanFeatureIcon  )).setText( postPlan.getCardBenefits().get(3).getIcon() != null && postPlan.getCardBenefits().get(3).getIcon().length() != 0 ? Environment.getFontIconCode( postPlan.getCardBenefits().get(3).getIcon() ) : "\uF30B" );
                if ( postPlan.getCardBenefits().get(3).hasAdditionalData() ) {
                    layout.findViewById(R.id.viewFeature4).findViewById( R.id.ivInfo ).setVisibility( View.VISIBLE );
                    layout.findViewById(R.id.viewFeature4).findViewById( R.id.ivInfo ).setTag( postPlan.getCardBenefits().get(3) );
                    layout.findViewById(R.id.viewFeature4).findViewById( R.id.ivInfo ).setOnClickListener( clickListenerBenefitInfo );
                }
            }
            // Benefits after the fifth are not shown.
            if ( postPlan.getCardBenefits().size() > 4 ) {
                layout.findViewById(R.id.viewFeature5).setVisibility( View.VISIBLE );
                ((TextView) layout.findViewById(R.id.viewFeature5).findViewById( R.id.txtPlanFeature  )).setText( postPlan.getCardBenefits().get(4).getValue() );
                ((TextView) layout.findViewById(R.id.viewFeature5).findViewById( R.id.txtPlanFeatureUnit  )).setText( postPlan.getCardBenefits().get(4).getName() );
                ((TextView) layout.findViewById(R.id.viewFeature5).findViewById( R.id.txtPlanFeatureIcon  )).setText( postPlan.getCardBenefits().get(4).getIcon() != null && postPlan.getCardBenefits().get(4).getIcon().length() != 0 ? Environment.getFontIconCode( postPlan.getCardBenefits().get(4).getIcon() ) : "\uF30B" );
                if ( postPlan.getCardBenefits().get(4).hasAdditionalData() ) {
                    layout.findViewById(R.id.viewFeature5).findViewById( R.id.ivInfo ).setVisibility( View.VISIBLE );
                    layout.findViewById(R.id.viewFeature5).findViewById( R.id.ivInfo ).setTag( postPlan.getCardBenefits().get(4) );
                    layout.findViewById(R.id.viewFeature5).findViewById( R.id.ivInfo ).setOnClickListener( clickListenerBenefitInfo );
                }
            }

            // Mirrors the prepaid deals strip, with benefits rather than attributes supplying the
            // icons.
            if ( postPlan.getExclusiveDeals().size() > 0 ) {
                View viewDeals = layout.findViewById( R.id.viewDeals );
                viewDeals.setVisibility( View.VISIBLE );
                layout.findViewById( R.id.viewDealsShadow ).setVisibility( View.GONE );
                viewDeals.setTag( plan );
                viewDeals.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onPerformClick(View v) {
                        if (planListener != null) {
                            planListener.onViewDetails( (Ekyc2Plan) v.getTag() );
                        }
                    }
                });
                for ( int i=0 ; i < Math.min(4, postPlan.getExclusiveDeals().size()) ; i++ ) {
                    SimPostpaidPlan.Benefit attr = postPlan.getExclusiveDeals().get( i );

                    // Same index-to-slot mapping as the prepaid strip: 0 to siv1 through 3 to
                    // siv4.
                    Integer resId = i == 0 ? R.id.siv1 : ( i == 1 ? R.id.siv2 : ( i == 2 ? R.id.siv3 : R.id.siv4 ) );

                    ImageView  iv = viewDeals.findViewById( resId );
                    iv.setVisibility( View.VISIBLE );
                    Picasso.get().load( attr.getIcon() ).into( iv );
                }
                ((TextView) viewDeals.findViewById( R.id.txtPlanDeals ) ).setText( postPlan.getExclusiveDeals().size() > 4 ? R.string.ekyc2_plan_included_deals_plus : R.string.ekyc2_plan_included_deals );
            } else {
                layout.findViewById(R.id.viewDeals).setVisibility( View.GONE );
                layout.findViewById( R.id.viewDealsShadow ).setVisibility( View.INVISIBLE );
            }
        }

        // The plan is stored on the view's tag and read back in the click handler, so the listener
        // receives the plan bound to this card.
        layout.findViewById( R.id.llPlanDetails ).setTag( plan );
        layout.findViewById( R.id.llPlanDetails ).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onPerformClick(View v) {
                if (planListener != null) {
                    planListener.onViewDetails( (Ekyc2Plan) v.getTag() );
                }
            }
        });

        // The get-plan button is made visible on every card and forwards through onGetPlan.
        layout.findViewById( R.id.txtGetPlan ).setVisibility( View.VISIBLE );
        layout.findViewById( R.id.txtGetPlan ).setTag( plan );
        layout.findViewById( R.id.txtGetPlan ).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onPerformClick(View v) {
                if (planListener != null) {
                    planListener.onGetPlan( (Ekyc2Plan) v.getTag() );
                }
            }
        });

        // The pager expects instantiateItem to add the page itself. The returned view is the key
        // later passed to isViewFromObject and destroyItem.
        container.addView( layout );
        return layout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the same view that instantiateItem returned for this page.
        container.removeView( (View) object );
    }

    /**
     * Restores the white ripple background and hides both selector icons on the remembered card,
     * then forgets it. With no remembered card, it only leaves the field null.
     */
    public void clearPlanSelection() {
        if (selectedView != null) {
            selectedView.findViewById(R.id.clPlan).setBackgroundResource(R.drawable.ripple_container_box_15_white);
            selectedView.findViewById(R.id.ivPlanSelector).setVisibility(View.GONE);
            selectedView.findViewById(R.id.ivPlanSelectorTick).setVisibility(View.GONE);
        }
        selectedView = null;
    }

    /**
     * Callbacks for card actions: onGetPlan comes from the get-plan button, and onViewDetails from
     * the details area and the deals strip. Both receive the plan taken from the tapped view's
     * tag.
     */
    public interface IPlanListener {
        void onGetPlan(Ekyc2Plan plan);
        void onViewDetails(Ekyc2Plan plan);
    }

    /**
     * Creates a new sheet on each tap and passes it the benefit's additional-data title and
     * international minutes data.
     */
    private void showSheetBenefitInternationLimits( SimPostpaidPlan.Benefit benefit ) {
        new BottomSheetInternationalMinutes( context ).display(
                benefit.getAdditionalDataTitle(),
                benefit.getInternationalMinutesData()
        );
    }
    /**
     * Prepaid counterpart of showSheetBenefitInternationLimits, reading the same two values from
     * an attribute.
     */
    private void showSheetAttributeInternationLimits( SimPrepaidPlan.Attribute attribute ) {
        new BottomSheetInternationalMinutes( context ).display(
                attribute.getAdditionalDataTitle(),
                attribute.getInternationalMinutesData()
        );
    }
}
