package com.selnenia.vivabahrain.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActivityMainScreenBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcBottomBanner;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.StcLineRoamingBenefit;
import com.selnenia.vivabahrain.data.StcQuickService;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.billnudging.multinudge.model.Nudge;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Account summary screen for a line. It shows the greeting and line switcher, roaming benefits,
 * quick services, achievements, nudges and bottom banners. Network calls run on background
 * threads, and their results are applied to views through the handler.
 */
public class FragmentSTCAccountSummary extends FragmentBase {

    private LinearLayout llContent = null;
    private TextView txtHello = null;
    private TextView txtInitials = null;
    private View llMSISDN = null;
    private View viewAchievements = null;
    private LinearLayout viewBottomBanners = null;
    private View ivFamilyPlan = null;

    private StcLine selectedLine = null;

    private ParseProvider.AccountSummaryHomeResult homeResult = null;
    private ParseProvider.AccountSummaryHomeResult homeResultUpdated = null;

    private long msisdnsCallKey = 0;
    private long achievementsCallKey = 0;

    public void openNudge(Nudge nudge){
        String nudgeType = "";
        // Only the first matching nudge kind is acted on. A native link nudge sends an empty
        // nudge_type to analytics.
        if(nudge.isPrepaidToPost()) {
            prepaidToPostClicked(nudge.getMsisdn());
            nudgeType = "P2P";
        } else if(nudge.isRenewPlan()){
            renewPlanClicked(nudge.getMsisdn());
            nudgeType = "Contract Renewal";
        }else if(nudge.isUpgradePlan()){
            upgradePlanClicked(nudge.getMsisdn());
            nudgeType = "Plan Upgrade";
        }else if(nudge.isNativeLink() && nudge.getNativeLink() != null && !nudge.getNativeLink().isEmpty()){
                // If the host activity is not an ActivityMainScreenBase, this returns before the
                // analytics event is tracked.
                if (getActivity() == null || !(getActivity() instanceof ActivityMainScreenBase)) return;
                ((ActivityMainScreenBase)getActivity()).openNativeOrLinkScreen("", null, nudge.getNativeLink());
        }
        if(this.getContext() != null)
            Analytics.with(this.getContext()).track("Multiple Nudge Clicked", new Properties().putValue("nudge_type", nudgeType));
    }
    /**
     * Exactly one of the two alternative views is shown, and the one returned matches the visible
     * one. The other is made INVISIBLE, so it still takes up layout space.
     */
    private View displayNudge(Nudge nudge, View tabView, View noImgTabView){
        TextView txtTag;
        TextView txtContent;
        if(nudge.getImage() != null && !nudge.getImage().isEmpty()){
            tabView.setVisibility(View.VISIBLE);
            noImgTabView.setVisibility(View.INVISIBLE);
            txtTag = tabView.findViewById(R.id.txtTag);
            txtTag.setText(nudge.getMsisdn());
            txtContent = tabView.findViewById(R.id.txtContent);
            txtContent.setText(nudge.getText());
            // Set image
            ImageView icon = tabView.findViewById(R.id.sivNudge);
            Picasso.get().load(nudge.getImage()).into(icon);
            // Set content color
            if(nudge.getColor2() != null) {
                tabView.findViewById(R.id.viewNudgeContent).setBackgroundResource(R.drawable.shape_mn_item_content_gradiant_bg);
                GradientDrawable mNudgeContentItemBg = (GradientDrawable) tabView.findViewById(R.id.viewNudgeContent).getBackground();
                int[] colors = {Color.parseColor(nudge.getColor1()),Color.parseColor(nudge.getColor2())};
                mNudgeContentItemBg.setColors(colors);
            }else {
                tabView.findViewById(R.id.viewNudgeContent).setBackgroundResource(R.drawable.shape_mn_item_content_bg);
                tabView.findViewById(R.id.viewNudgeContent).getBackground().setColorFilter(Color.parseColor(nudge.getColor1()), PorterDuff.Mode.SRC_ATOP);
            }
            return tabView;
        }else{
            noImgTabView.setVisibility(View.VISIBLE);
            tabView.setVisibility(View.INVISIBLE);
            txtTag = noImgTabView.findViewById(R.id.txtTag);
            txtTag.setText(nudge.getMsisdn());
            txtContent = noImgTabView.findViewById(R.id.txtContent);
            txtContent.setText(nudge.getText());
            // Set content color
            if(nudge.getColor2() != null) {
                noImgTabView.findViewById(R.id.viewNudgeContent).setBackgroundResource(R.drawable.shape_mn_item_no_image_content_gradiant_bg);
                GradientDrawable mNudgeContentItemBg = (GradientDrawable) noImgTabView.findViewById(R.id.viewNudgeContent).getBackground();
                int[] colors = {Color.parseColor(nudge.getColor1()),Color.parseColor(nudge.getColor2())};
                mNudgeContentItemBg.setColors(colors);
            }else {
                noImgTabView.findViewById(R.id.viewNudgeContent).setBackgroundResource(R.drawable.shape_mn_item_no_image_content_bg);
                noImgTabView.findViewById(R.id.viewNudgeContent).getBackground().setColorFilter(Color.parseColor(nudge.getColor1()), PorterDuff.Mode.SRC_ATOP);
            }
            return noImgTabView;
        }
    }
    private void displayBottomBanners(final ArrayList<StcBottomBanner> bottomBanners){
        if(!checkLayoutInflater()) return;

        // The previous banner block is removed first, so calling this again replaces the banners
        // instead of stacking a second block.
        if(viewBottomBanners != null)
            llContent.removeView(viewBottomBanners);

        viewBottomBanners = (LinearLayout) this.getLayoutInflater().inflate(R.layout.acct_summary_view_bottom_banners, null);
        // The view is inflated with no parent, so its LayoutParams exist only after addView. The
        // LinearLayout.LayoutParams cast below depends on this order.
        llContent.addView(viewBottomBanners);

        int spacingVertical = (int)this.getResources().getDimension(R.dimen.container_spacingvertical);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewBottomBanners.getLayoutParams();
        params.topMargin = spacingVertical;

        for(StcBottomBanner itBanner:bottomBanners){
            // Banners without a background image are skipped entirely.
            if(itBanner.getBgImage() == null || itBanner.getBgImage().length() == 0)
                continue;
            View viewBottomBannerItem = this.getLayoutInflater().inflate(R.layout.acct_summary_item_bottom_banner, null);
            TextView txtTitle = viewBottomBannerItem.findViewById(R.id.txtTitle);
            txtTitle.setText(itBanner.getTitle());
            // parseColor throws on a null or malformed color string. Every banner shown needs
            // valid title, subtitle, CTA and CTA background colors.
            txtTitle.setTextColor(Color.parseColor(itBanner.getTitleColor()));

            TextView txtSubTitle = viewBottomBannerItem.findViewById(R.id.txtSubTitle);
            txtSubTitle.setText(itBanner.getSubTitle());
            txtSubTitle.setTextColor(Color.parseColor(itBanner.getSubTitleColor()));

            final ImageView ivBg = viewBottomBannerItem.findViewById(R.id.ivBg);
            Bitmap cachedItem = DataAccess.getInstance().getImageFromMemory(itBanner.getBgImage(), null, ImageCacheProvider.IMAGETYPE.THUMBNAIL);
            ivBg.setImageBitmap(cachedItem);
            // A cached thumbnail is shown at once. Otherwise the image is fetched asynchronously
            // and the result is posted back through the handler before it touches the ImageView.
            if(cachedItem == null) {
                DataAccess.getInstance().getImage(itBanner.getBgImage(), null, false, ImageCacheProvider.IMAGETYPE.THUMBNAIL, bmp -> {
                    handler.post(() -> ivBg.setImageBitmap(bmp));
                });
            }

            TextView txtButton = viewBottomBannerItem.findViewById(R.id.txtButton);
            txtButton.setText(itBanner.getCtaLabel());
            txtButton.setTextColor(Color.parseColor(itBanner.getCtaColor()));
            viewBottomBannerItem.findViewById(R.id.llBg).setBackgroundColor(Color.parseColor(itBanner.getCtaBgColor()));

            viewBottomBannerItem.findViewById(R.id.clAction).setOnClickListener(v -> bottomBannerClick(itBanner));
            if (getContext() != null) {
                txtTitle.setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                txtSubTitle.setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            }

            viewBottomBanners.addView(viewBottomBannerItem);
        }

    }
    private void loadMsisdns(final boolean isRefresh){
        // Once updated lines have been fetched, they are reused without another network call. They
        // are also copied into homeResult so both results agree on the line list.
        if(homeResultUpdated != null){
            if(homeResult != null) {
                homeResult.lines = homeResultUpdated.lines;
            }
            updateHomeHeader(homeResultUpdated);
            return;
        }

        // Each request stamps a fresh key and its callback drops the result if a newer request has
        // since replaced the key, so only the latest response updates the header. The key is the
        // current time in milliseconds.
        msisdnsCallKey = new java.util.Date().getTime();
        final long callKey = msisdnsCallKey;
        new Thread(() -> {
            final DataResult result = DataAccess.getInstance().getAccountSummaryHomeMsisdnsNative(isRefresh, true);
            handler.post(() -> {
                if(getContext() == null) return;
                // A stale callback must return here. Otherwise an older, slower response could
                // overwrite the header after a newer one has already been shown.
                if(callKey != msisdnsCallKey) return;

                if(!result.failed() && result.hasValidData(ParseProvider.AccountSummaryHomeResult.class)) {
                    homeResultUpdated = (ParseProvider.AccountSummaryHomeResult)result.getData();
                    if(homeResult != null)
                        homeResult.lines = homeResultUpdated.lines;
                    updateHomeHeader(homeResultUpdated);
                }
            });

        }).start();
    }
    private void updateHomeHeader(ParseProvider.AccountSummaryHomeResult data){
        VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
        String name = null;
        for(StcLine itLine:data.lines){
            if(itLine == null || itLine.getMsisdn() == null)
                continue;
            // The greeting uses the line whose stripped msisdn matches homeResult's current line,
            // compared case-insensitively. The line's nickname wins over the profile's customer
            // name.
            if(homeResult != null && homeResult.line != null && homeResult.line.getMsisdn() != null && itLine.getMsisdnStripped().compareToIgnoreCase(homeResult.line.getMsisdnStripped()) == 0){
                String n = "";
                if(itLine.getNickname() != null && itLine.getNickname().trim().length() != 0)
                    n = itLine.getNickname().trim();
                else if(profile.getCustomerName() != null && profile.getCustomerName().trim().length() != 0)
                    n = profile.getCustomerName().trim();
                name = String.format(getString(R.string.accountsummary_hello), n);
                break;
            }
        }
        // If no line matches, the greeting is formatted with an empty name.
        txtHello.setText(name == null ? String.format(getString(R.string.accountsummary_hello), "") : name);
        txtInitials.setText(vivaProfile.getInitials());

        ivFamilyPlan.setVisibility(data.familyPlan ? View.VISIBLE : View.INVISIBLE);

        // With zero or one line there is nothing to switch to. Line selection click handlers are
        // removed and the selector views are hidden. With two or more, they are wired back up.
        if(data.lines.size() <= 1){
            llMSISDN.setOnClickListener(null);
            llMSISDN.setBackground(null);

            v.findViewById(R.id.clInitials).setOnClickListener(null);
            v.findViewById(R.id.ivInitialsSelector).setVisibility(View.GONE);
            v.findViewById(R.id.txtSelect).setVisibility(View.GONE);
        }else {
            llMSISDN.setBackgroundResource(R.drawable.ripple_item);
            llMSISDN.setOnClickListener(clickListenerShowLines);

            v.findViewById(R.id.ivInitialsSelector).setVisibility(View.VISIBLE);
            v.findViewById(R.id.clInitials).setOnClickListener(clickListenerShowLines);
            v.findViewById(R.id.txtSelect).setOnClickListener(clickListenerShowLines);
            v.findViewById(R.id.txtSelect).setVisibility(View.VISIBLE);
        }

    }
    private void displayRoamingBenefits(View viewContainer, ArrayList<StcLineRoamingBenefit> benefits){
       // An empty list hides both the skeleton and the list, and nothing is inflated.
       if(benefits.size() == 0) {
           viewContainer.findViewById(R.id.skeletonclroamingbenefits).setVisibility(View.GONE);
           viewContainer.findViewById(R.id.llRoamingBenefits).setVisibility(View.GONE);
           return;
        }else {
          ((SkeletonLayout)viewContainer.findViewById(R.id.skeletonclroamingbenefits)).showOriginal();
       }

        LinearLayout llRoamingBenefits = viewContainer.findViewById(R.id.llRoamingBenefits);
        // Old rows are cleared so a redisplay does not duplicate benefits.
        llRoamingBenefits.removeAllViews();
        for(StcLineRoamingBenefit itBenefit:benefits){
            if(!checkLayoutInflater()) break;
            View viewItem = this.getLayoutInflater().inflate(R.layout.acct_summary_item_roaming_benefit_u, null);
            //Icon
            TextView txtIcon = viewItem.findViewById(R.id.txtIcon);
            txtIcon.setText(StringEscapeUtils.unescapeJava(itBenefit.getIcon().replace("\\", "\\u")));

            //Title
            TextView txtTitle = viewItem.findViewById(R.id.txtTitle);
            txtTitle.setText(itBenefit.getName());

            viewItem.findViewById(R.id.txtSubTitle).setVisibility(View.VISIBLE);

            // Data units (MB, GB, TB) use the formatted string resource with value and unit. Any
            // other unit is shown as "value unit", trimmed, so an empty unit leaves just the
            // value.
            if(!itBenefit.getUnitType().equalsIgnoreCase("MB") && !itBenefit.getUnitType().equalsIgnoreCase("GB") && !itBenefit.getUnitType().equalsIgnoreCase("TB")){
                String subTitle = itBenefit.isUnlimited() ? getString(R.string.accountsummary_mybenefits_unlimited) : itBenefit.getValueStr() + " " + itBenefit.getUnitType();
                subTitle = subTitle.trim();
                TextView txtSubTitle = viewItem.findViewById(R.id.txtSubTitle);
                txtSubTitle.setText(subTitle);
            }else {
                String subTitle = String.format(getString(itBenefit.isUnlimited() ? R.string.accountsummary_mybenefits_gigs_alt : R.string.accountsummary_mybenefits_gigs), itBenefit.isUnlimited() ? getString(R.string.accountsummary_mybenefits_unlimited) : itBenefit.getValueStr(), itBenefit.getUnitType());
                TextView txtSubTitle = viewItem.findViewById(R.id.txtSubTitle);
                txtSubTitle.setText(subTitle);
            }

            llRoamingBenefits.addView(viewItem);
        }

    }
    private void displayQuickServices(View viewContainer, ArrayList<StcQuickService> services, ArrayList<ParseProvider.CategoryQuickServices> categories, boolean isGlobal){
        // With no services, the whole container is hidden and the click handlers are left as they
        // were.
        if(services.isEmpty()){
            viewContainer.setVisibility(View.GONE);
            return;
        }else{
            viewContainer.findViewById(R.id.clQuickServices).setVisibility(View.VISIBLE);
            // Set view all click
            viewContainer.findViewById(R.id.txtViewAllQuickServices).setTag(categories);
            viewContainer.findViewById(R.id.txtViewAllQuickServices).setOnClickListener(clickListenerViewAllQuickServices);
        }

        LinearLayout viewQuickServices = viewContainer.findViewById(R.id.llQuickServices);

        // Force show original on all quick service skeletons

        View skeletonLayout1 = viewContainer.findViewById(R.id.skeletonllquickservice1);
        SkeletonLayout skeletonIcon1 = skeletonLayout1.findViewById(R.id.skeletonIcon);
        SkeletonLayout skeletonTitle1 = skeletonLayout1.findViewById(R.id.skeletonTitle);
        skeletonIcon1.showOriginal();
        skeletonTitle1.showOriginal();

        View skeletonLayout2 = viewContainer.findViewById(R.id.skeletonllquickservice2);
        SkeletonLayout skeletonIcon2 = skeletonLayout2.findViewById(R.id.skeletonIcon);
        SkeletonLayout skeletonTitle2 = skeletonLayout2.findViewById(R.id.skeletonTitle);
        skeletonIcon2.showOriginal();
        skeletonTitle2.showOriginal();

        View skeletonLayout3 = viewContainer.findViewById(R.id.skeletonllquickservice3);
        SkeletonLayout skeletonIcon3 = skeletonLayout3.findViewById(R.id.skeletonIcon);
        SkeletonLayout skeletonTitle3 = skeletonLayout3.findViewById(R.id.skeletonTitle);
        skeletonIcon3.showOriginal();
        skeletonTitle3.showOriginal();

        View skeletonLayout4 = viewContainer.findViewById(R.id.skeletonllquickservice4);
        SkeletonLayout skeletonIcon4 = skeletonLayout4.findViewById(R.id.skeletonIcon);
        SkeletonLayout skeletonTitle4 = skeletonLayout4.findViewById(R.id.skeletonTitle);
        skeletonIcon4.showOriginal();
        skeletonTitle4.showOriginal();

        // Show/hide placeholder views
        viewQuickServices.findViewById(R.id.viewQuickService1).setVisibility(services.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        viewQuickServices.findViewById(R.id.viewQuickService2).setVisibility(services.size() > 1 ? View.VISIBLE : View.INVISIBLE);
        viewQuickServices.findViewById(R.id.viewQuickService3).setVisibility(services.size() > 2 ? View.VISIBLE : View.INVISIBLE);
        viewQuickServices.findViewById(R.id.viewQuickService4).setVisibility(services.size() > 3 ? View.VISIBLE : View.INVISIBLE);

        for(int i = 0;i < Math.min(services.size(), 4); ++i){
            if(!checkLayoutInflater()) break;

            if(getContext() == null) break;
            StcQuickService itService = services.get(i);
            View viewItem = i == 0 ? viewQuickServices.findViewById(R.id.viewQuickService1) : (i == 1 ? viewQuickServices.findViewById(R.id.viewQuickService2) : (i == 2 ? viewQuickServices.findViewById(R.id.viewQuickService3) :viewQuickServices.findViewById(R.id.viewQuickService4)));

            //Title
            TextView txtTitle = viewItem.findViewById(R.id.txtTitle);
            txtTitle.setText(itService.getText());

            //Icon
            TextView txtIcon = viewItem.findViewById(R.id.txtIcon);
            // The text icon appears only when there is no image URL, and the ImageView appears
            // only when there is one.
            txtIcon.setVisibility(itService.getImage() == null || itService.getImage().length() == 0 ? View.VISIBLE : View.INVISIBLE);
            // This uses the same backslash-to-unicode conversion as the roaming benefit icons.
            txtIcon.setText(StringEscapeUtils.unescapeJava(itService.getIcon().replace("\\", "\\u")));

            ImageView ivIcon = viewItem.findViewById(R.id.ivIcon);
            ivIcon.setVisibility(itService.getImage() == null || itService.getImage().length() == 0 ? View.INVISIBLE : View.VISIBLE);
            if(itService.getImage() != null && itService.getImage().length() > 0)
                Picasso.get().load(itService.getImage()).into(ivIcon);

            // Tag
            viewItem.findViewById(R.id.clQuickServiceTag).setVisibility(itService.hasTag() ? View.VISIBLE : View.GONE);
            TextView txtQuickServiceTag = viewItem.findViewById(R.id.txtQuickServiceTag);
            txtQuickServiceTag.setText(itService.getTagLabel());
            // Tag and background colors are optional. An unparsable or missing color leaves the
            // default styling instead of throwing.
            try {
                txtQuickServiceTag.setTextColor(Color.parseColor(itService.getTagFontColor()));
            }catch (Exception e){}
            try {
                txtQuickServiceTag.getBackground().setColorFilter(Color.parseColor(itService.getTagBgColor()), PorterDuff.Mode.SRC_ATOP);
            }catch (Exception e){}

            if(itService.hasCustomBgColor()){
                try {
                    viewItem.findViewById(R.id.clQuickService).getBackground().setColorFilter(Color.parseColor(itService.getBgColor()), PorterDuff.Mode.SRC_ATOP);
                }catch (Exception e){}
            }


            // The service is stored on the view tag for clickListenerQuickService to read on
            // click.
            viewItem.setTag(itService);
            viewItem.setOnClickListener(clickListenerQuickService);
        }

    }
    private void loadMultiNudges(final boolean isRefresh){
        new Thread(() -> {
            // With no selected line, the nudges are fetched with a null msisdn.
            String msisdn = FragmentSTCAccountSummary.this.selectedLine == null ? null : FragmentSTCAccountSummary.this.selectedLine.getMsisdnStripped();
            final DataResult result = DataAccess.getInstance().fetchMultiNudgeNative(msisdn, isRefresh);
            handler.post(() -> {
                if(result.succeeded() && result.hasValidData(ParseProvider.MultiNudgeResult.class))
                    displayMultiNudges((ParseProvider.MultiNudgeResult)result.getData());
            });
        }).start();
    }
    private void loadAchievements(final boolean isRefresh, final StcLine selectedLine){
        achievementsCallKey = new java.util.Date().getTime();
        final long callKey = achievementsCallKey;
        new Thread(() -> {
            final DataResult result = DataAccess.getInstance().getAccountSummaryAchievementsNative(selectedLine.getMsisdn(), isRefresh, true);
            handler.post(() -> {
                // The callback runs on the handler after the thread finishes. By then the fragment
                // may have no context, and touching its views is skipped.
                if(getContext() == null) return;
                // This is the same latest-call-wins check as for msisdns. A response for a
                // previously selected line is dropped.
                if(callKey != achievementsCallKey) return;

                if(result.failed() || !result.hasValidData(ParseProvider.AccountSummaryAchievementsResult.class)) {
                    viewAchievements.setVisibility(View.GONE);
                }else {

                    ParseProvider.AccountSummaryAchievementsResult data = (ParseProvider.AccountSummaryAchievementsResult)result.getData();
                    // The achievements section is hidden when the result has no quest campaign
                    // info. Skeletons are revealed only when there is data to display.
                    if(data.questCampaignInfo == null){
                        viewAchievements.setVisibility(View.GONE);
                        return;
                    }
                    ((SkeletonLayout)viewAchievements.findViewById(R.id.skeletonclachievements)).showOriginal();
                    ((SkeletonLayout)viewAchievements.findViewById(R.id.skeletonivachievements)).showOriginal();
                    ((SkeletonLayout)viewAchievements.findViewById(R.id.skeletontxttitle)).showOriginal();
                    ((SkeletonLayout)viewAchievements.findViewById(R.id.skeletontxtsubtitle)).showOriginal();
                    ((SkeletonLayout)viewAchievements.findViewById(R.id.skeletonclprogress)).showOriginal();

                    displayAchievements(data);
                }
            });
        }).start();
    }

    private final View.OnClickListener clickListenerShowLines = view -> {
        FragmentSTCAccountSummary.this.showSheetSelectLines();
        if (getContext() != null)
            Analytics.with(getContext()).track("AS - Number Clicked", new Properties().putValue("number", "973" + txtMsisdn.getText().toString()));
    };
    private final View.OnClickListener clickListenerQuickService = view -> quickServiceClick((StcQuickService) view.getTag());
    private final View.OnClickListener clickListenerViewAllQuickServices = view -> {
        ArrayList<ParseProvider.CategoryQuickServices> categoryQuickServices = (ArrayList<ParseProvider.CategoryQuickServices>)view.getTag();
        viewAllQuickServicesClick(categoryQuickServices);
    };
}
