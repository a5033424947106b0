package com.selnenia.vivabahrain.fragments;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcBanner;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AccountSummaryAddon;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.offers.model.Offer;
import com.selnenia.vivabahrain.feature.shahid.adapter.AdapterTvAndStreaming;
import com.selnenia.vivabahrain.feature.shahid.model.TvAndStreamingItem;
import com.selnenia.vivabahrain.lib.ViewPagerWrapContent;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.google.android.material.imageview.ShapeableImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Account summary screen built from separate section views. Data is fetched on background threads,
 * and results are applied on the handler only while the fragment still has a context and the
 * request is still the latest of its kind.
 */
public class FragmentSTCAccountSummary extends FragmentBase {
    private View ivWow = null;
    private View viewAchievements = null;
    private View viewBanners = null;
    private View viewOffers = null;
    private View viewTvAndStreaming = null;
    private View viewMerchants = null;
    private View viewAddons = null;
    private ParseProvider.AccountSummaryHomeResult homeResult = null;
    private ArrayList<StcBanner> banners = null;

    /**
     * Each load stores its start time here. A posted result whose key no longer matches was
     * overtaken by a newer load and is dropped.
     */
    private long campaignsCallKey = 0;
    private long offersCallKey = 0;

    private ParseProvider.InboxResult inboxResult = null;

    /**
     * These listeners read their model from the clicked view's tag, so every row must be tagged
     * with an object of the cast type before the listener is set.
     */
    private final View.OnClickListener clickListenerBanner = v -> bannerClick((StcBanner) v.getTag());
    private final View.OnClickListener clickListenerShowMoreQuests = v -> showMoreQuestsClick();
    private final View.OnClickListener clickListenerAchievementsHelp = v -> achievementsHelpClick();
    private final View.OnClickListener clickListenerOffer = v -> offerClicked((Offer) v.getTag());
    private final View.OnClickListener clickListenerViewAllOffers = v -> viewAlloffersClicked();
    private final View.OnClickListener clickListenerMerchant = v -> merchantClicked((Merchant) v.getTag());
    private final View.OnClickListener clickListenerViewAllMerchants = v -> viewAllMerchantsClicked();
    private final View.OnClickListener clickListenerAddon = v -> addonClicked((AccountSummaryAddon) v.getTag());

    private void displayAchievements(ParseProvider.AccountSummaryAchievementsResult achievements) {
        viewAchievements.findViewById(R.id.txtProgressSubtitle).setVisibility(View.VISIBLE);
        viewAchievements.findViewById(R.id.txtProgressTitleRest).setVisibility(View.VISIBLE);
        viewAchievements.findViewById(R.id.txtProgressTitleRest2).setVisibility(View.VISIBLE);
        viewAchievements.findViewById(R.id.txtProgressTitleValue2).setVisibility(View.VISIBLE);
        String title2 = String.format(getString(R.string.accountsummary_myachievements_daysleft), String.valueOf(achievements.questCampaignInfo.getDaysLeft()));
        ((TextView) viewAchievements.findViewById(R.id.txtProgressSubtitle)).setText(title2);
        // GB
        TextView tvTitleValue = viewAchievements.findViewById(R.id.txtProgressTitleValue);
        tvTitleValue.setGravity(Environment.isRTL(getContext()) ? Gravity.END : Gravity.START);
        tvTitleValue.setText(String.valueOf(achievements.questCampaignInfo.getGbEarned()) + " GB");
        String title1 = String.format(getString(R.string.accountsummary_myachievements_gb_more), String.valueOf(achievements.questCampaignInfo.getGbWaiting()));
        ((TextView) viewAchievements.findViewById(R.id.txtProgressTitleRest)).setText(title1);
        // The fill is earned / (earned + waiting). For example, 3 GB earned and 1 GB waiting gives
        // 3 / 4 = 0.75 of the width. With nothing waiting the bar is full.
        float progress = 1;
        if (achievements.questCampaignInfo.getGbWaiting() > 0) {
            // The double casts keep the division fractional.
            progress = (float) ((double) achievements.questCampaignInfo.getGbEarned() / (double) (achievements.questCampaignInfo.getGbEarned() + achievements.questCampaignInfo.getGbWaiting()));
        }
        // matchConstraintPercentWidth expects 0..1. The params are set back on the view so the new
        // width is laid out.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) viewAchievements.findViewById(R.id.llFilled).getLayoutParams();
        lp.matchConstraintPercentWidth = progress;
        viewAchievements.findViewById(R.id.llFilled).setLayoutParams(lp);
        viewAchievements.findViewById(R.id.clShowMore).setVisibility(View.VISIBLE);
        viewAchievements.findViewById(R.id.clShowMore).setOnClickListener(clickListenerShowMoreQuests);
        viewAchievements.findViewById(R.id.ivHelp).setVisibility(View.VISIBLE);
        viewAchievements.findViewById(R.id.ivHelp).setOnClickListener(clickListenerAchievementsHelp);
    }

    private void loadOffers(boolean useSharedHome) {
        if (this.getActivity() == null) {
            return;
        }

        // Offers already held are reused without a request. A null or empty list triggers a fetch.
        if (inboxResult != null && inboxResult.accountSummaryoffers != null && inboxResult.accountSummaryoffers.size() > 0) {
            displayOffers(inboxResult.accountSummaryoffers);
        } else {
            long callKey = new Date().getTime();
            offersCallKey = callKey;

            Thread thread = new Thread(() -> {
                DataResult inboxResultLoc = DataAccess.getInstance().getInboxForHomeNative(true);
                handler.post(() -> {
                    // Cleared first, even when this result is dropped below. A failed, empty or
                    // stale load therefore leaves nothing cached, and the next call fetches again.
                    inboxResult = null;
                    // No context means the fragment is detached and its views are no longer shown.
                    if (getContext() == null) {
                        return;
                    }

                    if (callKey != offersCallKey) {
                        return;
                    }

                    if (!inboxResultLoc.failed() && inboxResultLoc.hasValidData(ParseProvider.InboxResult.class)) {
                        inboxResult = (ParseProvider.InboxResult) inboxResultLoc.getData();
                        if (inboxResult.accountSummaryoffers != null && inboxResult.accountSummaryoffers.size() > 0) {
                            displayOffers(inboxResult.accountSummaryoffers);
                        }
                    }
                });
            });
            thread.start();
        }
    }

    private void loadCampaigns(boolean useSharedHome, String packageId) {
        if (this.getActivity() == null) {
            return;
        }

        // Null means not fetched yet. An empty list means fetched with no banners: the section is
        // hidden and no new request is made.
        if (banners != null) {
            if (banners.size() > 0) {
                ((SkeletonLayout) viewBanners.findViewById(R.id.skeletonclbanners)).showOriginal();
                if (viewBanners.findViewById(R.id.skeletonllbanner1) != null)
                    ((SkeletonLayout) viewBanners.findViewById(R.id.skeletonllbanner1)).showOriginal();
                if (viewBanners.findViewById(R.id.skeletonllbanner2) != null)
                    ((SkeletonLayout) viewBanners.findViewById(R.id.skeletonllbanner2)).showOriginal();
                displayBanners(viewBanners, banners);
            } else {
                viewBanners.setVisibility(View.GONE);
            }
        } else {
            ivWow.setVisibility(View.GONE);
            long callKey = new Date().getTime();
            campaignsCallKey = callKey;

            Thread thread = new Thread(() -> {
                DataResult campaignsResultLoc = DataAccess.getInstance().getAccountSummaryCampaignsNative(packageId, useSharedHome, true);
                handler.post(() -> {
                    if (getContext() == null) {
                        return;
                    }

                    if (callKey != campaignsCallKey) {
                        return;
                    }

                    // On failure banners stays null, so the next call fetches again.
                    if (campaignsResultLoc.failed()) {
                        viewBanners.setVisibility(View.GONE);
                    } else {
                        ParseProvider.AccountSummaryCampaignsResult cr = (ParseProvider.AccountSummaryCampaignsResult) campaignsResultLoc.getData();
                        this.banners = cr.banners;
                        if (banners.size() > 0) {
                            ((SkeletonLayout) viewBanners.findViewById(R.id.skeletonclbanners)).showOriginal();
                            ((SkeletonLayout) viewBanners.findViewById(R.id.skeletonllbanner1)).showOriginal();
                            ((SkeletonLayout) viewBanners.findViewById(R.id.skeletonllbanner2)).showOriginal();
                            displayBanners(viewBanners, banners);
                        } else {
                            viewBanners.setVisibility(View.GONE);
                        }
                        // Popups and merchants come only from a fresh campaigns response. They are
                        // not redrawn when cached banners are reused above.
                        displayPopups(cr.popups);
                        displayMerchants(cr.cards);
                    }
                });
            });
            thread.start();
        }
    }

    /**
     * Rebuilds the offer rows from scratch. If checkLayoutInflater fails, building stops and the
     * rows already added stay.
     */
    private void displayOffers(ArrayList<Offer> os) {
        viewOffers.setVisibility(View.VISIBLE);
        LinearLayout linearLayout = viewOffers.findViewById(R.id.llOffers);
        linearLayout.removeAllViews();

        viewOffers.findViewById(R.id.txtViewAllOffers).setOnClickListener(clickListenerViewAllOffers);
        for (Offer _o : os) {
            if (!checkLayoutInflater()) {
                break;
            }

            View view = getLayoutInflater().inflate(R.layout.acct_summary_item_offer, null);
            view.setTag(_o);
            view.setOnClickListener(clickListenerOffer);
            ImageView offerIv = view.findViewById(R.id.ivOfferImage);
            Bitmap thumbnail = DataAccess.getInstance().getImageFromMemory(_o.getImageUrl(), null, ImageCacheProvider.IMAGETYPE.THUMBNAIL);
            offerIv.setImageBitmap(thumbnail);
            if (thumbnail == null) {
                // The cached bitmap was missing, so the image is fetched and set through handler.
                // The row first shows no image.
                DataAccess.getInstance().getImage(_o.getImageUrl(), null, false, ImageCacheProvider.IMAGETYPE.THUMBNAIL, b -> handler.post(() -> offerIv.setImageBitmap(b)));
            }

            ViewOutlineProvider offersViewOutlineProvider = new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // getResources throws once the fragment is detached, and this can be called at
                    // any later layout.
                    if (getContext() == null) {
                        return;
                    }
                    int radius = getResources().getDimensionPixelSize(R.dimen.generic_2);
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                    // Clipping is what makes the rounded outline cut the image corners.
                    view.setClipToOutline(true);
                }
            };
            offerIv.setOutlineProvider(offersViewOutlineProvider);

            ((TextView) view.findViewById(R.id.txtOfferTitle)).setText(_o.getTitle());
            // The description is hidden for both null and empty subtitles.
            view.findViewById(R.id.txtOfferDesc).setVisibility(_o.getSubTitle() == null || _o.getSubTitle().length() == 0 ? View.GONE : View.VISIBLE);
            ((TextView) view.findViewById(R.id.txtOfferDesc)).setText(_o.getSubTitle());
            TextView tvc = view.findViewById(R.id.txtOfferCategory);
            tvc.setText(_o.getCategory());
            String harmony_color_code = _o.getCategoryColor();
            // The category color must be a string Color.parseColor accepts, such as "#RRGGBB".
            // Anything else throws.
            tvc.getBackground().setColorFilter(Color.parseColor(harmony_color_code), PorterDuff.Mode.SRC_ATOP);

            linearLayout.addView(view);
        }
    }

    private void displayBanners(View rootView, ArrayList<StcBanner> bannersLoc) {
        LinearLayout linearLayout = rootView.findViewById(R.id.llBanners);
        linearLayout.removeAllViews();
        for (StcBanner bannerLoc : bannersLoc) {
            if (!checkLayoutInflater() || getContext() == null) {
                break;
            }

            View view = getLayoutInflater().inflate(R.layout.acct_summary_item_banner_offer, null);
            view.setTag(bannerLoc);
            view.setOnClickListener(clickListenerBanner);
            ImageView iconIv = view.findViewById(R.id.ivIcon);
            TextView iconTv = view.findViewById(R.id.txtIcon);
            // Every banner field comes in two languages: the Arabic one is used in RTL layouts,
            // the English one otherwise.
            String type = Environment.isRTL(getContext()) ? bannerLoc.getIconTypeAr() : bannerLoc.getIconTypeEn();
            // The match is case-insensitive. Any type other than "class" is treated as an image.
            if (type.equalsIgnoreCase("class")) {
                // INVISIBLE rather than GONE keeps the icon slot's size whichever of the two is
                // shown.
                iconIv.setVisibility(View.INVISIBLE);
                iconTv.setVisibility(View.VISIBLE);
                // Icon classes come as "\xxxx" codes; turn them into unicode escapes before unescaping
                String icon = Environment.isRTL(getContext()) ? bannerLoc.getIconClassAr() : bannerLoc.getIconClassEn();
                iconTv.setText(StringEscapeUtils.unescapeJava(icon.replace("\\", "\\u")));
            } else {
                iconIv.setVisibility(View.VISIBLE);
                iconTv.setVisibility(View.INVISIBLE);
                String image = Environment.isRTL(getContext()) ? bannerLoc.getIconImageAr() : bannerLoc.getIconImageEn();
                Bitmap thumbnail = DataAccess.getInstance().getImageFromMemory(image, null, ImageCacheProvider.IMAGETYPE.THUMBNAIL);
                iconIv.setImageBitmap(thumbnail);
                if (thumbnail == null) {
                    DataAccess.getInstance().getImage(image, null, false, ImageCacheProvider.IMAGETYPE.THUMBNAIL, b -> handler.post(() -> iconIv.setImageBitmap(b)));
                }
            }
            ((TextView) view.findViewById(R.id.txtTitle)).setText(Environment.isRTL(getContext()) ? bannerLoc.getTitleAr() : bannerLoc.getTitleEn());
            String subTitle = Environment.isRTL(getContext()) ? bannerLoc.getSubTitleAr() : bannerLoc.getSubTitleEn();
            // Only null hides the subtitle. An empty string keeps the row visible, unlike the
            // offer description.
            view.findViewById(R.id.txtSubTitle).setVisibility(subTitle != null ? View.VISIBLE : View.GONE);
            ((TextView) view.findViewById(R.id.txtSubTitle)).setText(subTitle);
            boolean isFree = Environment.isRTL(getContext()) ? bannerLoc.isPriceFreeAr() : bannerLoc.isPriceFreeEn();
            if (isFree) {
                ((TextView) view.findViewById(R.id.txtPriceValue)).setText(R.string.accountsummary_banner_free);
                view.findViewById(R.id.txtPriceUnit).setVisibility(View.GONE);
            } else {
                double price = Environment.isRTL(getContext()) ? bannerLoc.getPriceAr() : bannerLoc.getPriceEn();
                // A negative price hides the whole price block. Zero or more is shown as a double,
                // e.g. 5 becomes "5.0".
                if (price < 0) {
                    view.findViewById(R.id.clPrice).setVisibility(View.GONE);
                } else {
                    ((TextView) view.findViewById(R.id.txtPriceValue)).setText(String.valueOf(price));
                }
            }
            String color = Environment.isRTL(getContext()) ? bannerLoc.getBgColorAr() : bannerLoc.getBgColorEn();
            // Same parseColor rule as the offer category: a malformed color throws.
            view.findViewById(R.id.clLimitedOfferContent).getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);

            linearLayout.addView(view);
        }
    }

    private StcLine selectedLine = null;

    private void loadReconnectionStatus() {
        Thread thread = new Thread(() -> {
            // selectedLine is read once, so the request uses a single line even if the selection
            // changes meanwhile. With no line, a null msisdn is sent.
            StcLine line = selectedLine;
            DataResult result = DataAccess.getInstance().getAccountSummaryReconnectionStatusNative(line == null ? null : line.getMsisdn(), true);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                if (result.succeeded() && result.getData() instanceof ParseProvider.AccountSummaryReconnectLine) {
                    // Only a value of exactly 1 shows the reconnect prompt. The plan is shown for
                    // any successful result.
                    if (((ParseProvider.AccountSummaryReconnectLine) result.getData()).needsReconnection == 1) {
                        displayReconnectLine();
                    }
                    accountSummaryLineReconnection = (ParseProvider.AccountSummaryReconnectLine) result.getData();
                    displayMyPlan((ParseProvider.AccountSummaryReconnectLine) result.getData());
                }
            });
        });

        thread.start();
    }

    private long tvAndStreamingCallKey = 0;

    private void loadTvAndStreaming(boolean useSharedHome) {
        if (this.getActivity() == null) {
            return;
        }

        long callKey = new Date().getTime();
        tvAndStreamingCallKey = callKey;
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(0);
            } catch (Exception e) {
            }
            DataResult result = new DataResult().succeeds(null);
            handler.post(() -> {
                if (getContext() == null) {
                    return;
                }

                if (callKey != tvAndStreamingCallKey) {
                    return;
                }

                // Without the home result there is no title or text for the item, so the section
                // stays as it is.
                if (result.failed() || homeResult == null) {
                    return;
                }

                ArrayList<TvAndStreamingItem> tvAndStreamingItems = new ArrayList<>();
                TvAndStreamingItem shahidItem = new TvAndStreamingItem();
                shahidItem.setShahid(true);
                shahidItem.setBannerTitle(homeResult.shahidBannerTitle);
                shahidItem.setBannerText(homeResult.shahidBannerText);
                tvAndStreamingItems.add(shahidItem);
                displayTvAndStreaming(tvAndStreamingItems);
            });
        });

        thread.start();
    }

    private void displayTvAndStreaming(ArrayList<TvAndStreamingItem> tvAndStreamingItems) {
        if (this.getActivity() == null || getContext() == null) {
            return;
        }

        ((TextView) viewTvAndStreaming.findViewById(R.id.txtTvAndStreamingItems)).setText(homeResult.shahidSectionTitle);
        viewTvAndStreaming.setVisibility(View.VISIBLE);
        // A copy is reversed so the caller's list keeps its order.
        ArrayList<TvAndStreamingItem> items = (ArrayList<TvAndStreamingItem>) tvAndStreamingItems.clone();
        if (Environment.isRTL(getContext())) {
            // In RTL the list is reversed and the pager starts on the last page. That last page is
            // the first item, so swiping runs right to left. For example, [A,B,C] becomes [C,B,A]
            // and starts at index 2, which is A.
            Collections.reverse(items);
        }
        AdapterTvAndStreaming adapter = new AdapterTvAndStreaming(getContext(), items, clickListenerTvAndStreamingItem);
        ViewPagerWrapContent viewPager = viewTvAndStreaming.findViewById(R.id.vpTvAndStreamingItems);
        // setPageMargin takes pixels.
        int pageMargin = 10;
        viewPager.setPageMargin(pageMargin);
        // Keeps up to 5 pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(adapter);
        viewPager.setVisibility(View.VISIBLE);

        if (Environment.isRTL(getContext()) && tvAndStreamingItems.size() > 0) {
            viewPager.setCurrentItem(tvAndStreamingItems.size() - 1);
        }
    }

    private final View.OnClickListener clickListenerTvAndStreamingItem = view -> shahidVipClicked();

    private void displayAddons(ArrayList<AccountSummaryAddon> addons) {
        if (this.getActivity() == null || getContext() == null) {
            return;
        }

        if (!checkLayoutInflater()) {
            return;
        }

        // An empty list leaves the section as it was. It is not hidden here.
        if (addons.size() > 0) {
            LinearLayout llCards = viewAddons.findViewById(R.id.llAddonsCards);
            llCards.removeAllViews();

            viewAddons.setVisibility(View.VISIBLE);
            viewAddons.findViewById(R.id.txtViewAllAddons).setOnClickListener(v -> {
                if (getActivity() instanceof ActionBarActivityBase) {
                    // With no line selected, the profile username is sent as the line.
                    String msisdn = selectedLine == null ? vivaProfile.getUsername() : selectedLine.getMsisdnStripped();
                    ((ActionBarActivityBase) getActivity()).openNativeScreen("addonsavailable?line=" + msisdn, vivaProfile);
                    if (getContext() != null) {
                        Analytics.with(getContext()).track(
                                "AS – View all add-ons tapped",
                                new Properties().putValue("label", "VIEW ALL")
                        );
                    }
                }
            });

            ArrayList<AccountSummaryAddon> items = (ArrayList<AccountSummaryAddon>) addons.clone();
            if (Environment.isRTL(getContext())) {
                Collections.reverse(items);
            }

            for (AccountSummaryAddon _a : addons) {
                llCards.addView(getAddonView(_a));
            }
        }
    }

    private View getAddonView(AccountSummaryAddon addon) {
        View view = getLayoutInflater().inflate(R.layout.view_addons_accnt_summary_card, null);
        ((TextView) view.findViewById(R.id.txtAccntSummaryCard)).setText(addon.getTitle());
        ShapeableImageView sivCardImage = view.findViewById(R.id.sivAccntSummaryCard);
        sivCardImage.setImageBitmap(null);

        Picasso p = Picasso.get();
        // noPlaceholder leaves the card blank until Picasso delivers the image.
        p.load(addon.getBackgroundImage()).noPlaceholder().into(sivCardImage);

        ((TextView) view.findViewById(R.id.txtAct)).setText(addon.getDescription());
        view.findViewById(R.id.llClick).setTag(addon);
        view.findViewById(R.id.llClick).setOnClickListener(clickListenerAddon);

        return view;
    }

    private void displayMerchants(ArrayList<Merchant> ms) {
        if (this.getActivity() == null || getContext() == null) {
            return;
        }

        if (!checkLayoutInflater()) {
            return;
        }

        // An empty list leaves the merchants section as it was. It is not hidden.
        if (ms.size() > 0) {
            LinearLayout linearLayout = viewMerchants.findViewById(R.id.llMerchants);
            linearLayout.removeAllViews();

            viewMerchants.setVisibility(View.VISIBLE);

            ArrayList<Merchant> items = (ArrayList<Merchant>) ms.clone();
            if (Environment.isRTL(getContext())) {
                Collections.reverse(items);
            }

            viewMerchants.findViewById(R.id.txtViewAllMerchants).setOnClickListener(clickListenerViewAllMerchants);

            // When any merchant has a tooltip, the others keep its space so the grid stays aligned
            boolean hasAnyTooltip = false;
            // Stops at the first merchant with a non-empty tooltip.
            for (Merchant _m : ms) {
                if (hasAnyTooltip || (_m.getToolTip() != null && _m.getToolTip().length() > 0)) {
                    hasAnyTooltip = true;
                    break;
                }
            }
            for (Merchant merchant : ms) {
                View merchantView = getMerchantView(merchant, hasAnyTooltip);
                linearLayout.addView(merchantView);
            }
        }
    }

    private View getMerchantView(Merchant m, boolean show_tooltip) {
        View view = getLayoutInflater().inflate(R.layout.view_nto2_revamp_merchant_griditem, null);

        if (m.getToolTip() != null && m.getToolTip().length() > 0) {
            view.findViewById(R.id.txtTooltip).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.txtTooltip)).setText(m.getToolTip());
        } else {
            // A merchant without a tooltip keeps an invisible one when others have one, so rows
            // stay level. When none have one, it collapses.
            view.findViewById(R.id.txtTooltip).setVisibility(show_tooltip ? View.INVISIBLE : View.GONE);
        }

        ImageView imageView = view.findViewById(R.id.ivMerchant);
        imageView.setImageBitmap(null);

        Picasso p = Picasso.get();
        p.load(m.getImageTail()).noPlaceholder().into(imageView);

        view.findViewById(R.id.llMerchantClicker).setTag(m);
        view.findViewById(R.id.llMerchantClicker).setOnClickListener(clickListenerMerchant);
        return view;
    }

    private ParseProvider.AccountSummaryReconnectLine accountSummaryLineReconnection = null;
}
