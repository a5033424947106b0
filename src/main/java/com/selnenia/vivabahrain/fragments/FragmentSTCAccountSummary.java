package com.selnenia.vivabahrain.fragments;
import android.animation.LayoutTransition;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.EshopDevice;
import com.selnenia.vivabahrain.data.StcBanner;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.StcQuickService;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AccountSummaryAddon;
import com.selnenia.vivabahrain.feature.billnudging.multinudge.model.Nudge;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.offers.model.Offer;
import com.selnenia.vivabahrain.lib.LinearLayoutSwipeToRemove;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Date;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.ActivitySTCWebView;
import com.selnenia.vivabahrain.base.ActivityMainScreenBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcBottomBanner;
import com.selnenia.vivabahrain.data.StcLineBenefit;
import com.selnenia.vivabahrain.data.StcLineRoamingBenefit;
import com.selnenia.vivabahrain.data.StcPopup;
import com.selnenia.vivabahrain.data.StcWow;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.adapters.AdapterEshopDevices;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.feature.accountsummary.element.SheetAccSumPrepaidRecharge;
import com.selnenia.vivabahrain.feature.billnudging.ActivityP2P;
import com.selnenia.vivabahrain.feature.billnudging.ActivityPlanRenewal;
import com.selnenia.vivabahrain.feature.billnudging.ActivityPlanUpgrade;
import com.selnenia.vivabahrain.feature.billnudging.base.ActivityPlanBase;
import com.selnenia.vivabahrain.feature.billnudging.multinudge.ActivityNudges;
import com.selnenia.vivabahrain.feature.mainscreen.addons.fragment.FragmentAddons;
import com.selnenia.vivabahrain.feature.mypackage.ActivityMyPackage;
import com.selnenia.vivabahrain.feature.myplans.ActivityMp;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2MerchantDetails;
import com.selnenia.vivabahrain.feature.offers.ActivityOffersAll;
import com.selnenia.vivabahrain.feature.offers.ActivityOffersDetails;
import com.selnenia.vivabahrain.feature.promisepay.ActivityPpLines;
import com.selnenia.vivabahrain.feature.quickservices.element.BottomSheetQuickServices;
import com.selnenia.vivabahrain.feature.roamingpayg.ActivityRoamingPaygStatus;
import com.selnenia.vivabahrain.feature.shahid.ActivityShahidStatus;
import com.selnenia.vivabahrain.feature.shahid.adapter.AdapterTvAndStreaming;
import com.selnenia.vivabahrain.feature.shahid.model.TvAndStreamingItem;
import com.selnenia.vivabahrain.lib.ViewPagerWrapContent;
import com.squareup.picasso.Picasso;
import java.util.Collections;
import java.util.Iterator;
import org.apache.commons.text.StringEscapeUtils;

public class FragmentSTCAccountSummary extends FragmentBase {

	/**
	 * Time in ms at which loadData last started; refreshIfNeeded reloads once it is more than 15
	 * minutes old.
	 */
	private long lastCallTimeMs = 0;
	/**
	 * Time in ms of the last accepted pull-to-refresh or line change; a pull within 15000 ms of it
	 * is ignored by the refresh listener set up in onInitialize.
	 */
	private long lastswipeToRefresh = 0;

	private ImageView ivNotifications;
	/**
	 * Kept GONE by loadComponents and loadCampaigns; removeActivatedWowFromList reads its tag as
	 * the ArrayList of StcWow offers and removes an activated one from it.
	 */
	private View ivWow = null;
	private View ivFamilyPlan = null;
	private SwipeRefreshLayout swipeToRefresh = null;
	private NestedScrollView svContent = null;
	private LinearLayout llContent = null;
	/**
	 * Non-null only while the full-screen error overlay is attached to rlContainer. It also acts
	 * as a flag: pull-to-refresh does nothing while it is set, and refreshIfNeeded then reloads
	 * with the cache disabled.
	 */
	private View viewErrorMajor = null;
	private View rlContainer = null;
	private TextView txtHello = null;
	private TextView txtInitials = null;
	private TextView txtMyBalance = null;
	private TextView txtHelloShadow = null;
	private TextView txtMyBalanceShadow = null;
	private View llMSISDN = null;
	private TextView txtMsisdn = null;
	private View clExpand = null;
	private TextView txtLineStatusValue = null;
	private TextView txtLineStatusLongValue = null;
	private TextView txtLineAutoStatus = null;
	private TextView txtLineAutoStatusValue = null;
	private TextView txtAutoState = null;
	private TextView txtAutoStateValue = null;
	private View llLineInfo = null;
	private TextView txtBilledAmountLabel = null;
	private TextView txtLineTitle = null;
	private TextView txtLineSubtitle = null;
	private View txtViewLineDetails;
	private ImageView ivLineExpandArrowDown = null;
	private View ivLineExpandArrow = null;
	/**
	 * Top spacer of the content; the layout listener on llFloatingBar keeps its height equal to
	 * the expanded bar so content starts below the bar.
	 */
	private View clSpace = null;
	private View llSeperatorLineExpand = null;
	private View llLineTitleSpacing = null;
	/**
	 * Bill details panel that lineStatusExpandClick toggles; while it is VISIBLE, svContent is
	 * INVISIBLE and pull-to-refresh is off.
	 */
	private View svPostpaidBill = null;
	private LinearLayout llButtonsCta = null;
	private Button btnLineStatus = null;
	private View viewNormalBenefits = null;
	private View viewRoamingBenefits = null;
	private View viewAchievements = null;
	private View viewBanners = null;
	private View viewOffers = null;
	private View viewQuickServices = null;
	private View viewReconnectLine = null;
	private View viewMyPlan = null;
	private View viewMyPackage = null;
	private View viewTvAndStreaming = null;
	private View viewAddons = null;
	private View viewMerchants = null;
	private View viewShopDevices = null;
	private View viewShopDevicesSkeleton = null;
	/**
	 * Popup overlays are added to rlContainer, not llContent, so they cover the whole screen;
	 * clearContent removes them through the dismiss methods at each reload.
	 */
	private View viewMultiPopups = null;
	private View viewSinglePopup = null;
	/**
	 * Container for bottom banners; displayBottomBanners always appends it as the last child of
	 * llContent after removing any earlier one.
	 */
	private LinearLayout viewBottomBanners = null;
	private View viewNotification = null;
	/**
	 * Multi-nudge card; displayMultiNudges inserts it at position 1 and adds one to index each
	 * time it does so.
	 */
	private View viewNudge = null;

	private SkeletonLayout skeletonLineStatus = null;
	private SkeletonLayout skeletonheader = null;

	/**
	 * Line chosen in the line picker; null means the profile's own number. Set only by
	 * lineConfirmClick, and read by nearly every loader to pick the number sent to DataAccess.
	 */
	private StcLine selectedLine = null;
	/**
	 * Parsed home response of the current load. clearData sets it to null at the start of every
	 * loadData, so handlers that run during a reload can see null here.
	 */
	private ParseProvider.AccountSummaryHomeResult homeResult = null;
	/**
	 * Result of the separate msisdns call. Its lines list replaces homeResult.lines whichever of
	 * the two responses arrives last, and its familyPlan flag drives ivFamilyPlan.
	 */
	private ParseProvider.AccountSummaryHomeResult homeResultUpdated = null;
	/**
	 * Campaign banners from the last campaigns response; when non-null loadCampaigns redraws from
	 * it instead of fetching. clearData always resets it.
	 */
	private ArrayList<StcBanner> banners = null;
	private ParseProvider.EshopHomeResult eshopHomeResult = null;
	/**
	 * Inbox response holding account summary offers. clearData clears it only when the cache is
	 * disabled, so a cached reload redraws offers without a new call.
	 */
	private ParseProvider.InboxResult inboxResult = null;
	/**
	 * Each call key holds the ms timestamp of the latest request for one section. A response whose
	 * captured key differs is ignored, and clearData sets all of them to 0 so responses from
	 * before a reload are dropped.
	 */
	private long msisdnsCallKey = 0;
	private long campaignsCallKey = 0;
	private long benefitsCallKey = 0;
	private long achievementsCallKey = 0;
	private long shopDevicesCallKey = 0;
	private long offersCallKey = 0;
	private long tvAndStreamingCallKey = 0;
	/**
	 * -1 until the first successful home response records the height of clSpace in both fields.
	 */
	private int spaceHeight = -1;
	private int spaceHeightWithExpandableLine = -1;
	/**
	 * Update banner owned by the host ActivityMainScreen; getViewAppUpdate fetches and wires it on
	 * first use.
	 */
	private LinearLayoutSwipeToRemove viewAppUpdate = null;

	/**
	 * Last reconnection status received for the current load; loadData uses it to draw the plan
	 * card when the status arrived before the home response.
	 */
	private ParseProvider.AccountSummaryReconnectLine accountSummaryLineReconnection = null;
	/**
	 * True while the header is expanded. The scroll listener sets it false when it collapses the
	 * bar with moveFloatingBarUp and true when it expands it with moveFloatingBarDown.
	 */
	private boolean floatingUp = true;

	/**
	 * Uses two thresholds so the bar does not flicker: scrolling down collapses it once scrollY
	 * reaches 300, scrolling up expands it only at 150 or less. Example: at 200 px the bar stays
	 * as it is in either direction. The visibility changes are posted to handler instead of
	 * running inside the scroll callback.
	 */
	private final NestedScrollView.OnScrollChangeListener scrollChangeListener = (view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
		// Scrolling up: bring the floating bar back down near the top
		if (oldScrollY > scrollY) {
			if ((!floatingUp) && (scrollY <= 150)) {
				floatingUp = true;
				handler.post(FragmentSTCAccountSummary.this::moveFloatingBarDown);
			}
		}
		// Scrolling down: move the floating bar up
		else {
			if (floatingUp && (scrollY >= 300)){
				floatingUp = false;
				handler.post(FragmentSTCAccountSummary.this::moveFloatingBarUp);
			}
		}

		svContent.getScrollY();
	};

	/**
	 * Reconnect banner button; wired by displayReconnectLine.
	 */
	private final OnSingleClickListener clickListenerReconnectLine = new OnSingleClickListener() {
		@Override
		public void onPerformClick(View view) {
			FragmentSTCAccountSummary.this.onReconnectLineClick();
		}
	};
	/**
	 * The clicked view's tag is set to the reconnection record by displayMyPlan; displayMyPackage
	 * attaches this listener to txtViewAll without a tag. onMyPlanClick does not use the argument.
	 */
	private final OnSingleClickListener clickListenerMyPlan = new OnSingleClickListener() {
		@Override
		public void onPerformClick(View view) {
			FragmentSTCAccountSummary.this.onMyPlanClick((ParseProvider.AccountSummaryReconnectLine) view.getTag());
		}
	};
	/**
	 * Switches the bell to the notifications_unread drawable before opening the inbox screen.
	 */
	private final OnSingleClickListener clickListenerNotifcations = new OnSingleClickListener() {
		@Override
		public void onPerformClick(View view) {
			FragmentSTCAccountSummary.this.ivNotifications.setImageResource(R.drawable.notifications_unread);
			FragmentSTCAccountSummary.this.onNotificationsClick();
		}
	};
	/**
	 * Opens the line picker sheet and logs the shown number with 973 put in front of the text of
	 * txtMsisdn.
	 */
	private final View.OnClickListener clickListenerShowLines = view -> {
		showSheetSelectLines();
		if (getContext() != null) {
			Analytics.with(getContext())
					.track("AS - Number Clicked",
							new Properties().putValue("number", "973" + txtMsisdn.getText().toString()));
		}
	};
	private final View.OnClickListener clickListenerLineStatusExpand = view -> lineStatusExpandClick();
	private final View.OnClickListener clickListenerLineRecharge = view -> showSheetRecharge();
	private final View.OnClickListener clickListenerPayBill = view -> payPostpaidBillClick();
	private final View.OnClickListener clickListenerManageAddOns = view -> manageAddOnsClick();
	private final View.OnClickListener clickListenerActivateAddOns = view -> activateAddOnsClick();
	private final View.OnClickListener clickListenerOpenDataAndMinutesAddons = view -> openDataAndMinutesAddons();
	private final OnSingleClickListener clickListenerMyPackage = new OnSingleClickListener() {
		@Override
		public void onPerformClick(View view) {
			FragmentSTCAccountSummary.this.myPackageClick();
		}
	};
	private final View.OnClickListener clickListenerPayAllPrepaidLines = view -> payAllPrepaidLinesClick();
	private final View.OnClickListener clickListenerPayAllPostpaidLines = view -> payAllPostpaidLinesClick();
	/**
	 * The listeners below take their payload from the clicked view's tag, so the code that builds
	 * each view must set a tag of the type cast here: a StcQuickService, a list of categories, an
	 * EshopDevice, a URL string, a StcBanner and so on.
	 */
	private final View.OnClickListener clickListenerQuickService = view -> quickServiceClick((StcQuickService) view.getTag());
	private final View.OnClickListener clickListenerViewAllQuickServices = view -> viewAllQuickServicesClick((ArrayList) view.getTag());
	private final View.OnClickListener clickListenerDevice = view -> deviceClick((EshopDevice) view.getTag());
	private final View.OnClickListener clickListenerViewAllShopDevices = view -> viewAllDevicesClick((String) view.getTag());
	private final View.OnClickListener clickListenerRoamingCreditLimit = view -> roamingCreditLimitClick();
	private final View.OnClickListener clickListenerBanner = view -> bannerClick((StcBanner) view.getTag());
	private final View.OnClickListener clickListenerShowMoreQuests = view -> showMoreQuestsClick();
	private final View.OnClickListener clickListenerAchievementsHelp = view -> achievementsHelpClick();
	private final View.OnClickListener clickListenerGroupedPrepaidVoiceBenefits = view -> groupedPrepaidVoiceBenefitsClicked((ArrayList) view.getTag());
	private final View.OnClickListener clickListenerGroupedPostpaidBenefits = view -> groupedPostpaidBenefitsClicked((ArrayList) view.getTag());
	private final View.OnClickListener clickListenerChat = view -> chatClick();
	private final View.OnClickListener clickListenerProfile = view -> profileClick();
	private final View.OnClickListener clickListenerWow = view -> wowClick((ArrayList) view.getTag());
	private final View.OnClickListener clickListenerNotificationCta = view -> notificationCtaClicked();
	private final View.OnClickListener clickListenerNotificationClose = view -> notificationCloseClicked();
	private final View.OnClickListener clickListenerAuto = view -> autoClicked();
	private final View.OnClickListener clickListenerViewBill = view -> viewBillClicked();
	private final View.OnClickListener clickListenerOffer = view -> offerClicked((Offer) view.getTag());
	private final View.OnClickListener clickListenerViewAllOffers = view -> viewAlloffersClicked();
	/**
	 * Public so a nudge can be opened directly; displayMultiNudges uses it when there is exactly
	 * one nudge and tags the clickable view with that Nudge.
	 */
	public final View.OnClickListener clickListenerNudge = view -> openNudge((Nudge) view.getTag());
	private final View.OnClickListener clickListenerNudges = view -> openNudges((ArrayList) view.getTag());
	/**
	 * Every tv and streaming page opens the same status screen; the clicked item is not read.
	 */
	private final View.OnClickListener clickListenerTvAndStreamingItem = view -> shahidVipClicked();
	private final View.OnClickListener clickListenerMerchant = view -> merchantClicked((Merchant) view.getTag());
	private final View.OnClickListener clickListenerViewAllMerchants = view -> viewAllMerchantsClicked();
	private final View.OnClickListener clickListenerViewRoamingPayg = view -> viewRoamingPaygClicked();
	private final View.OnClickListener clickListenerAddon = view -> addonClicked((AccountSummaryAddon) view.getTag());
	/**
	 * Insertion marker for section cards. loadData sets it to 1, showSkeletons raises it to 3
	 * after inserting the plan and package cards, and nudges, the reconnect banner and the plan
	 * card each add one. Benefit loaders use it as the fallback position when
	 * getMyPlansViewPosition finds no plan or package card.
	 */
	private int index = 0;
	/**
	 * Set while the home call runs; loadData returns at once while it is true, and only the posted
	 * home callback clears it.
	 */
	private boolean isLoading = false;

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
			((ActionBarActivityBase) getActivity()).setToolbarTitle(R.string.nav_home);
		}

		loadComponents();

		swipeToRefresh.setOnRefreshListener(() -> {
			// Pulls within 15 s of the last accepted one and pulls while the error overlay is
			// shown do nothing; in every branch the spinner is stopped at once and loadData shows
			// progress through its skeletons instead.
			if (((new Date().getTime()) - lastswipeToRefresh) < 15000) {
				// Refreshed too recently...
				// Ignore it and finish refreshing...
			} else if (viewErrorMajor != null) {
				// Error already is shown...
			} else {
				// Start loading...
				lastswipeToRefresh = new Date().getTime();
				// A pull-to-refresh bypasses the caches, unlike the first load and the update
				// callbacks.
				FragmentSTCAccountSummary.this.loadData(true);
			}
			swipeToRefresh.setRefreshing(false);
		});
		loadData(false);
	}

	@Override
	protected int getContentView() {
		return R.layout.fragment_stc_accountsummary;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public boolean refreshIfNeeded(boolean forceLoad) {
		// Check if maintenance message is shown...
		if ((homeResult != null) && (homeResult.maintenanceMessage != null)) {
			return false;
		}

		// LastCall more than 15 mins ago...
		boolean forceRefresh = ((new Date().getTime() - this.lastCallTimeMs) > (900 * 1000));

		if ((forceLoad == false) && (viewErrorMajor == null) && (forceRefresh == false)) {
			// There is no need to refresh...
			return false;
		} else {
			// Do reload...
			loadData(((forceLoad == true) || (viewErrorMajor != null)));
			return true;
		}
	}

	@Override
	protected void onRefreshNeeded() {
		loadData(false);
	}

	@Override
	public void update(Object... os) {
		loadData(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == 2082) || (requestCode == 2083)) {
			// Payment due reactivate...
			// Payment due Prepaid...
			if ((data != null) && (data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1)) {
				if ((getActivity() != null) && (getActivity() instanceof ActionBarActivityBase)) {
					((ActionBarActivityBase) getActivity()).goBackHomeAndRefresh();
				}
			}
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Binds every view field and wires the header; must run before loadData, because clearContent,
	 * showSkeletons and the header methods dereference these fields without null checks.
	 */
	private void loadComponents() {
		ivNotifications = v.findViewById(R.id.ivNotifications);
		ivNotifications.setOnClickListener(clickListenerNotifcations);
		ivFamilyPlan =  v.findViewById(R.id.ivFamilyPlan);
		// The family plan icon stays INVISIBLE, keeping its space, until updateHomeHeader or
		// moveFloatingBarDown learns the line has a family plan.
		ivFamilyPlan.setVisibility(View.INVISIBLE);
		ivWow = v.findViewById(R.id.ivWow); ivWow.setVisibility(View.GONE);
		swipeToRefresh =  v.findViewById(R.id.swiperefresh);
		// The pull-to-refresh spinner cycles primary, white and primary.
		swipeToRefresh.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.colorPrimary), ContextCompat.getColor(getContext(),R.color.colorwhite),
				ContextCompat.getColor(getContext(),R.color.colorPrimary));

		rlContainer = v.findViewById(R.id.rlContainer);

		svContent =  v.findViewById(R.id.svContent);
		svContent.setOnScrollChangeListener(scrollChangeListener);
		llContent =  v.findViewById(R.id.llContent);
		// getLayoutTransition returns null unless the llContent layout declares animated layout
		// changes, so this call relies on that; CHANGING animates children that resize, not only
		// ones added or removed.
		llContent.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
		txtHello =  v.findViewById(R.id.txtHello);
		txtInitials = v.findViewById(R.id.txtInitials);
		txtHello.setOnClickListener(clickListenerProfile);
		txtMyBalance = v.findViewById(R.id.txtMyBalance);
		txtHelloShadow = v.findViewById(R.id.txtHelloShadow);
		txtMyBalanceShadow = v.findViewById(R.id.txtMyBalanceShadow);

		llMSISDN = v.findViewById(R.id.llMSISDN);

		txtMsisdn =  v.findViewById(R.id.txtMSISDN);
		clExpand =  v.findViewById(R.id.clExpand);
		clExpand =  v.findViewById(R.id.clExpand);
		txtLineStatusValue =  v.findViewById(R.id.txtLineStatusValue);
		txtLineStatusLongValue =  v.findViewById(R.id.txtLineStatusLongValue);
		txtLineAutoStatus =  v.findViewById(R.id.txtLineAutoStatus);
		txtLineAutoStatusValue =  v.findViewById(R.id.txtLineAutoStatusValue);
		txtAutoState =  v.findViewById(R.id.txtAutoState);
		txtAutoStateValue =  v.findViewById(R.id.txtAutoStateValue);
		llLineInfo =  v.findViewById(R.id.llLineInfo);
		txtBilledAmountLabel =  v.findViewById(R.id.txtBilledAmountLabel);
		txtLineTitle =  v.findViewById(R.id.txtLineTitle);
		txtLineSubtitle =  v.findViewById(R.id.txtLineSubtitle);
		ivLineExpandArrowDown =  v.findViewById(R.id.ivLineExpandArrowDown);
		txtViewLineDetails = v.findViewById(R.id.txtViewLineDetails);
		ivLineExpandArrow =  v.findViewById(R.id.ivLineExpandArrow);
		clSpace =  v.findViewById(R.id.clSpace);
		llSeperatorLineExpand =  v.findViewById(R.id.llSeperatorLineExpand);
		llLineTitleSpacing =  v.findViewById(R.id.llLineTitleSpacing);
		// The bar floats over the content, whose top spacer is as tall as the expanded bar: the content starts below
		// the bar and stays where it is under the finger when the bar collapses.
		v.findViewById(R.id.llFloatingBar).addOnLayoutChangeListener((bar, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			// Only while the expanded spacing is visible is the spacer resized, so collapsing the
			// bar leaves the spacer at the expanded height. Example: a bar 240 px tall with a 40
			// px spinner makes the spacer 240 px and the spinner travel from 200 to 280 px.
			if (llLineTitleSpacing.getVisibility() == View.VISIBLE && clSpace.getLayoutParams().height != bottom - top) {
				clSpace.getLayoutParams().height = bottom - top;
				// The new height is applied with a posted requestLayout because this runs during
				// the bar's own layout pass.
				clSpace.post(clSpace::requestLayout);
				// the refresh spinner comes out from under the bar, not behind it
				swipeToRefresh.setProgressViewOffset(false, bottom - top - swipeToRefresh.getProgressCircleDiameter(), bottom - top + swipeToRefresh.getProgressCircleDiameter());
			}
		});
		// A finger on the bar's blank parts drags or pulls the content as a finger below the bar does, and a tap there
		// reaches nothing under the bar. While the line panel hides the content, it moves nothing.
		v.findViewById(R.id.llFloatingBar).setOnTouchListener((bar, event) -> {
			// Events are fed to svContent by hand, and the listener reports them handled in every
			// case, even while the bill panel has hidden svContent.
			if (svContent.getVisibility() == View.VISIBLE) svContent.onTouchEvent(event);
			return true;
		});
		svPostpaidBill =  v.findViewById(R.id.svPostpaidBill);
		svPostpaidBill.setVisibility(View.GONE);
		btnLineStatus =  v.findViewById(R.id.btnLineStatus);
		llButtonsCta =  v.findViewById(R.id.llButtonsCta);
		skeletonLineStatus = v.findViewById(R.id.skeletonLineStatus);
		skeletonheader = v.findViewById(R.id.skeletonheader);
	}

	public void showUnreadNotifications() {
		// Public hook for the host activity when it learns of unread inbox items; the bell is also
		// switched on click.
		ivNotifications.setImageResource(R.drawable.notifications_unread);
	}

    /**
     * Central reload. In order it ignores the call if one is running, resets index and the
     * timestamp, tears down old views and data, inserts skeletons, then starts the home call on a
     * background thread while campaigns, msisdns and reconnection status start at once in
     * parallel. Everything else (header, quick services, benefits, achievements, offers, shop
     * devices, nudges, bottom banners, update check) is triggered from the home response.
     */
    private void loadData(boolean disableCache) {
        if (isLoading) {
            return;
        }

        // Reset before showSkeletons, which adds two for the plan and package cards; later inserts
        // raise it further.
        index = 1;

        // Stamped before the request so refreshIfNeeded measures its 15-minute age from the start
        // of this load.
        lastCallTimeMs = (new Date()).getTime();
        // Old section views must be gone before showSkeletons, because it inserts at absolute
        // child positions of llContent; clearData also zeroes the call keys so late answers from
        // the previous load are dropped.
        removeMajorError();
        clearContent();
        clearData(disableCache);
        showSkeletons();

        if (disableCache) {
            homeResultUpdated = null;
        }

        isLoading = true;
        // Shared with other screens through Environment so they act on the same line.
        Environment.selectedLine = selectedLine;
        new Thread(() -> {
            DataResult r;

            // With no selected line the overload without a number is used; otherwise the selected
            // line's full msisdn is sent. The last argument is passed as true in both cases.
            if (selectedLine == null) {
                r = DataAccess.getInstance().getAccountSummaryHomeNative(disableCache, true);
            } else {
                r = DataAccess.getInstance().getAccountSummaryHomeNative(selectedLine.getMsisdn(), disableCache, true);
            }

            // executing on main thread
            DataResult finalR = r;
            // Posted back to the main thread; isLoading is cleared first so a failure below still
            // lets the next reload run.
            handler.post(() -> {
                isLoading = false;

                // When preProcessResult from the base class returns true the result is treated as
                // handled and nothing here is drawn.
                if (!preProcessResult(finalR)) {
                    // A failed call, data of the wrong type and a maintenance message all end in
                    // the full-screen error overlay, which later reloads recover from without the
                    // cache.
                    if (finalR.failed()) {
                        displayMajorError();
                        return;
                    }

                    if (!finalR.hasValidData(ParseProvider.AccountSummaryHomeResult.class)) {
                        displayMajorError();
                        return;
                    }

                    // A detached fragment skips rendering entirely; the data is not kept either.
                    if (getActivity() != null) {
                        Analytics.with(getActivity()).track("Account Summary Viewed", new Properties().putValue("user_type", vivaProfile.isLoggedIn() ? "Login" : "Guest"));

                        homeResult = (ParseProvider.AccountSummaryHomeResult) finalR.getData();

                        if (homeResult.maintenanceMessage != null) {
                            displayMajorError();
                            return;
                        }

                        // If the msisdns call answered before the home call, its lines win here;
                        // if it answers later, loadMsisdns applies them instead, so the order of
                        // the two responses does not matter.
                        if(homeResultUpdated != null){
                            homeResult.lines = homeResultUpdated.lines;
                        }

                        displayHomeHeader(homeResult);

                        // The plan card needs the home's line: a reconnection status that came first is shown now.
                        if (accountSummaryLineReconnection != null) displayMyPlan(accountSummaryLineReconnection);

                        // An empty featured list hides the whole quick services block, skeletons
                        // included.
                        if (homeResult.quickServicesFeatured.isEmpty()) {
                            viewQuickServices.setVisibility(View.GONE);
                        } else {

                            displayQuickServices(
                                    viewQuickServices,
                                    homeResult.quickServicesFeatured,
                                    homeResult.quickServicesCategories,
                                    homeResult.quickServicesWithTag
                            );
                        }

                        // display addons
                        if (!homeResult.addons.isEmpty()) {
                            displayAddons(homeResult.addons);
                        }

                        // Both the expand panel and its shadow are hidden first; the service type
                        // switch below shows them again for postpaid lines.
                        v.findViewById(R.id.clExpandShadow).setVisibility(View.GONE);
                        clExpand.setVisibility(View.GONE);

                        // A forced update replaces the rest of the screen: the method returns
                        // before nudges, benefits, achievements, offers, shop devices and bottom
                        // banners are loaded.
                        if (homeResult.forceUpdate == 1 && getActivity() instanceof ActivityMainScreen) {
                            ((ActivityMainScreen) getActivity()).displayForceUpdate(
                                    homeResult.forceUpdateTitle,
                                    homeResult.forceUpdateDesc,
                                    homeResult.forceUpdateAct,
                                    homeResult.forceUpdateStoreLink
                            );
                            return;
                        }

                        // rest of content here, and then finish
                        loadMultiNudges(disableCache);

                        // Recorded once, on the first successful load, while the header is
                        // expanded.
                        if (spaceHeight == -1) {
                            spaceHeight = clSpace.getHeight();
                            spaceHeightWithExpandableLine = spaceHeight;
                        }
                        // clearContent expanded the header without touching floatingUp, so a
                        // reload while scrolled at 300 px or more collapses it again to match the
                        // flag.
                        if (floatingUp == false) {
                            int scrollY = svContent.getScrollY();
                            if (scrollY >= 300) {
                                // floating bar goes up
                                floatingUp = false;
                                handler.post(() -> moveFloatingBarUp());
                            }
                        }
                        int movePadding = (int) getResources().getDimension(R.dimen.acct_summary_line_expand_height) / 4;
                        int moveBy = (int) getResources().getDimension(R.dimen.generic_5);
                        int height = (int) getResources().getDimension(R.dimen.acct_summary_line_expand_height) / 2;
                        int height2 = (int) getResources().getDimension(R.dimen.acct_summary_line_expand_height);

                        // Tag and status nudge start hidden; each case below shows them only when
                        // lineStatusTagText is non-empty.
                        v.findViewById(R.id.viewTag).setVisibility(View.GONE);
                        v.findViewById(R.id.viewStatusNudge).setVisibility(View.GONE);
                        v.findViewById(R.id.viewStatusNudgeGhost).setVisibility(View.GONE);


                        // Each service type gets its own header behaviour and benefits layout:
                        // postpaid voice and broadband get the expandable bill panel and postpaid
                        // benefits, prepaid broadband gets no expand panel, and prepaid voice gets
                        // an expand arrow with the prepaid benefits layout.
                        switch (homeResult.line.getServiceType()) {
                            case POSTPAIDBB:
                            case POSTPAIDVOICE:
                                ivLineExpandArrow.setOnClickListener(clickListenerLineStatusExpand);
                                clExpand.setVisibility(View.VISIBLE);

                                // remove old if exists
                                if (viewNormalBenefits != null) {
                                    llContent.removeView(viewNormalBenefits);
                                }

                                // The placeholder goes right after the plan or package card.
                                // Example: with the package card at child 4, the placeholder lands
                                // at 5; index + 1 is used only when neither card is found.
                                if (checkLayoutInflater()) {
                                    viewNormalBenefits = getLayoutInflater().inflate(R.layout.acct_summary_view_postpaid_benefits, null);
                                    int pos = getMyPlansViewPosition(index + 1); // benefits should be after my plans
                                    llContent.addView(viewNormalBenefits, pos + 1);
                                    // The skeleton and list stay hidden and only the loading block
                                    // shows until revealPostpaidBenefits replaces this view with
                                    // the real cards.
                                    viewNormalBenefits.findViewById(R.id.skeletonclbenefits).setVisibility(View.GONE);
                                    viewNormalBenefits.findViewById(R.id.llBenefits).setVisibility(View.GONE);
                                    viewNormalBenefits.findViewById(R.id.clLoadRemainingBenefits).setVisibility(View.VISIBLE);

                                    // index is passed on so the reveal uses the same fallback
                                    // position.
                                    loadPostpaidBenefitsAltered(disableCache, homeResult.line, index);
                                }

                                // hide the tag if it doesn't exist anymore
                                if (homeResult.lineStatusTagText != null && !homeResult.lineStatusTagText.isEmpty()) {
                                    displayLineTag(homeResult);
                                } else {
                                    v.findViewById(R.id.viewTag).setVisibility(View.GONE);
                                    v.findViewById(R.id.viewStatusNudge).setVisibility(View.GONE);
                                    v.findViewById(R.id.viewStatusNudgeGhost).setVisibility(View.GONE);
                                }
                                v.findViewById(R.id.clExpandShadow).setVisibility(View.VISIBLE);
                                break;
                            case PREPAIDBB:
                                ivLineExpandArrow.setOnClickListener(null);
                                clExpand.setVisibility(View.GONE);

                                if (homeResult.lineStatusTagText != null && !homeResult.lineStatusTagText.isEmpty()) {
                                    displayLineTag(homeResult);
                                } else {
                                    v.findViewById(R.id.viewTag).setVisibility(View.GONE);
                                    v.findViewById(R.id.viewStatusNudge).setVisibility(View.GONE);
                                    v.findViewById(R.id.viewStatusNudgeGhost).setVisibility(View.GONE);
                                }

                                // remove old if exists
                                if (viewNormalBenefits != null) {
                                    llContent.removeView(viewNormalBenefits);
                                }

                                // Prepaid broadband reuses the prepaid voice benefits layout and
                                // loader.
                                if (checkLayoutInflater()) {
                                    viewNormalBenefits = getLayoutInflater().inflate(R.layout.acct_summary_view_prepaid_voice_benefits, null);
                                    int pos = getMyPlansViewPosition(index + 1); // benefits should be after my plans
                                    llContent.addView(viewNormalBenefits, pos + 1);
                                    viewNormalBenefits.findViewById(R.id.skeletonclbenefits).setVisibility(View.GONE);
                                    viewNormalBenefits.findViewById(R.id.llBenefits).setVisibility(View.GONE);
                                    viewNormalBenefits.findViewById(R.id.clLoadRemainingBenefits).setVisibility(View.VISIBLE);

                                    loadPrepaidBenefitsAltered(disableCache, homeResult.line, index);
                                }
                                break;
                            case PREPAIDVOICE:
                                ivLineExpandArrow.setOnClickListener(clickListenerLineStatusExpand);

                                if (homeResult.lineStatusTagText != null && !homeResult.lineStatusTagText.isEmpty()) {
                                    displayLineTag(homeResult);
                                } else {
                                    v.findViewById(R.id.viewTag).setVisibility(View.GONE);
                                    v.findViewById(R.id.viewStatusNudge).setVisibility(View.GONE);
                                    v.findViewById(R.id.viewStatusNudgeGhost).setVisibility(View.GONE);
                                }

                                // remove old if exists
                                if (viewNormalBenefits != null) {
                                    llContent.removeView(viewNormalBenefits);
                                }

                                if (checkLayoutInflater()) {
                                    viewNormalBenefits = getLayoutInflater().inflate(R.layout.acct_summary_view_prepaid_voice_benefits, null);
                                    int pos = getMyPlansViewPosition(index + 1); // benefits should be after my plans
                                    llContent.addView(viewNormalBenefits, pos + 1);
                                    viewNormalBenefits.findViewById(R.id.skeletonclbenefits).setVisibility(View.GONE);
                                    viewNormalBenefits.findViewById(R.id.llBenefits).setVisibility(View.GONE);
                                    viewNormalBenefits.findViewById(R.id.clLoadRemainingBenefits).setVisibility(View.VISIBLE);

                                    loadPrepaidBenefitsAltered(disableCache, homeResult.line, index);
                                }
                                break;
                            default:
                                break;
                        }

                        // Achievements use the line from the home response, not selectedLine, so
                        // they match the header.
                        loadAchievements(disableCache, homeResult.line);
                        if (homeResult.showShahid) {
                            loadTvAndStreaming(disableCache);
                        }
                        loadOffers(disableCache);
                        loadShopDevices(disableCache);
                        displayBottomBanners(homeResult.bottomBanners);

                        // disableUpdateCheck chooses the update banner: 0 asks the app store
                        // library, 1 shows nothing and 2 shows the banner without asking.
                        switch (homeResult.disableUpdateCheck) {
                            case 0:
                                checkVersionUpdate();
                                break;
                            case 1:
                                break;
                            case 2:
                                displayViewAppUpdate();
                                break;
                        }

                        // One analytics event per service type; other types send nothing.
                        if (getActivity() != null)
                            switch (homeResult.line.getServiceType()) {
                                case POSTPAIDBB:
                                    Analytics.with(getActivity()).track("App_Open_Logged_In_PostpaidBB");
                                    break;
                                case POSTPAIDVOICE:
                                    Analytics.with(getActivity()).track("App_Open_Logged_In_PostpaidVoice");
                                    break;
                                case PREPAIDBB:
                                    Analytics.with(getActivity()).track("App_Open_Logged_In_PrepaidBB");
                                    break;
                                case PREPAIDVOICE:
                                    Analytics.with(getActivity()).track("App_Open_Logged_In_PrepaidVoice");
                                    break;
                            }
                    }
                }
            });
        }).start();

        // The campaigns call is keyed by the profile's username when no line is selected,
        // otherwise by the selected line's full msisdn.
        if (selectedLine == null) {
            loadCampaigns(disableCache, vivaProfile.getUsername());
        } else {
            loadCampaigns(disableCache, selectedLine.getMsisdn());
        }

        loadMsisdns(disableCache);

        // Runs in parallel with the home call; its answer is only drawn as a plan card once
        // homeResult is present.
        loadReconnectionStatus();
    }

    /**
     * Paints both the status nudge and its ghost copy from server-sent colour strings.
     * Color.parseColor throws on a malformed string and nothing catches it here, so the tag
     * colours must be valid. The ghost gets no icon colour and no click; only the real nudge opens
     * the notification CTA.
     */
    private void displayLineTag(ParseProvider.AccountSummaryHomeResult homeResult) {
        final View viewStatusNudgeGhost = v.findViewById(R.id.viewStatusNudgeGhost);
        final View viewStatusNudge = v.findViewById(R.id.viewStatusNudge);

        viewStatusNudgeGhost.setVisibility(View.VISIBLE);
        viewStatusNudge.setVisibility(View.VISIBLE);

        viewStatusNudge
                .getBackground()
                .setColorFilter(
                        Color.parseColor(homeResult.lineStatusTagBgColor),
                        PorterDuff.Mode.SRC_ATOP
                );

        TextView txtText = viewStatusNudge.findViewById(R.id.txtText);
        txtText.setText(homeResult.lineStatusTagText);
        txtText.setTextColor(Color.parseColor(homeResult.lineStatusTagTextColor));

        TextView txtSubText = viewStatusNudge.findViewById(R.id.txtSubText);
        txtSubText.setText(homeResult.lineStatusTagSubText);
        txtSubText.setTextColor(Color.parseColor(homeResult.lineStatusTagTextColor));

        TextView txtIcon = viewStatusNudge.findViewById(R.id.txtIcon);
        txtIcon.setText(Environment.getFontIconCode(homeResult.lineStatusTagIcon));
        txtIcon.setTextColor(Color.parseColor(homeResult.lineStatusTagTextColor));

        viewStatusNudgeGhost
                .getBackground()
                .setColorFilter(
                        Color.parseColor(homeResult.lineStatusTagBgColor),
                        PorterDuff.Mode.SRC_ATOP
                );

        TextView txtText2 = viewStatusNudgeGhost.findViewById(R.id.txtText);
        txtText2.setText(homeResult.lineStatusTagText);
        txtText2.setTextColor(Color.parseColor(homeResult.lineStatusTagTextColor));

        TextView txtSubText2 = viewStatusNudgeGhost.findViewById(R.id.txtSubText);
        txtSubText2.setText(homeResult.lineStatusTagSubText);
        txtSubText2.setTextColor(Color.parseColor(homeResult.lineStatusTagTextColor));

        TextView txtIcon2 = viewStatusNudgeGhost.findViewById(R.id.txtIcon);
        txtIcon2.setText(Environment.getFontIconCode(homeResult.lineStatusTagIcon));

        ImageView ivNudgeStatusArrow = viewStatusNudge.findViewById(R.id.ivNudgeStatusArrow);
        ivNudgeStatusArrow.getDrawable().setColorFilter(Color.parseColor(homeResult.lineStatusTagTextColor), PorterDuff.Mode.SRC_ATOP);

        viewStatusNudge.findViewById(R.id.viewClickable).setOnClickListener(clickListenerNotificationCta);
    }

    /**
     * Inserts every section placeholder at fixed child positions, so later inserts at low
     * positions push earlier ones down. With one static child first, the final order is: static
     * child, reconnect banner, quick services, plan card, package card, add-ons, merchants, tv and
     * streaming, achievements, offers, banners, any further static children, then the shop devices
     * skeleton. llContent must hold at least one child before the first insert at position 1.
     */
    private void showSkeletons() {
        ivFamilyPlan.setVisibility(View.INVISIBLE);

        // show addons
        viewAddons = getLayoutInflater().inflate(R.layout.view_addons_acct_summary_cards, null);
        llContent.addView(viewAddons, 1);
        viewAddons.setVisibility(View.GONE);


        // merchants
        viewMerchants = getLayoutInflater().inflate(R.layout.view_nto_acct_summary_merchants, null);
        llContent.addView(viewMerchants, 2);
        viewMerchants.setVisibility(View.GONE);


        // tv and streaming skeletons
        viewTvAndStreaming = getLayoutInflater().inflate(R.layout.view_accountsummary_tvandstreaming, null);
        llContent.addView(viewTvAndStreaming, 3);
        viewTvAndStreaming.setVisibility(View.GONE);

        // achievments skeletons
        viewAchievements = getLayoutInflater().inflate(R.layout.acct_summary_view_achievements, null);
        llContent.addView(viewAchievements, 4);

        // Achievements and banners show skeletons at once; add-ons, merchants, tv and streaming
        // and offers stay GONE until data arrives.
        SkeletonLayout layout1 = viewAchievements.findViewById(R.id.skeletonclachievements);
        layout1.showSkeleton();
        SkeletonLayout layout2 = viewAchievements.findViewById(R.id.skeletonivachievements);
        layout2.showSkeleton();
        SkeletonLayout layout3 = viewAchievements.findViewById(R.id.skeletontxttitle);
        layout3.showSkeleton();
        SkeletonLayout layout4 = viewAchievements.findViewById(R.id.skeletontxtsubtitle);
        layout4.showSkeleton();
        SkeletonLayout layout5 = viewAchievements.findViewById(R.id.skeletonclprogress);
        layout5.showSkeleton();

        // offers skeletons
        viewOffers = getLayoutInflater().inflate(R.layout.acct_summary_view_offers, null);
        llContent.addView(viewOffers, 5);
        viewOffers.setVisibility(View.GONE);

        // banner skeletons
        viewBanners = getLayoutInflater().inflate(R.layout.acct_summary_view_banners, null);
        llContent.addView(viewBanners, 6);

        SkeletonLayout layout7 = viewBanners.findViewById(R.id.skeletonclbanners);
        layout7.showSkeleton();
        SkeletonLayout layout8 = viewBanners.findViewById(R.id.skeletonllbanner1);
        layout8.showSkeleton();
        SkeletonLayout layout9 = viewBanners.findViewById(R.id.skeletonllbanner2);
        layout9.showSkeleton();


        // quick services view

        viewQuickServices = getLayoutInflater().inflate(R.layout.view_quickservices, null);
        llContent.addView(viewQuickServices, 1);

        // The real quick services grid stays hidden while four skeleton slots show.
        viewQuickServices.findViewById(R.id.clQuickServices).setVisibility(View.GONE);

        {
            View view = viewQuickServices.findViewById(R.id.skeletonllquickservice1);
            ((SkeletonLayout) view.findViewById(R.id.skeletonIcon)).showSkeleton();
            ((SkeletonLayout) view.findViewById(R.id.skeletonTitle)).showSkeleton();
        }

        {
            View view = viewQuickServices.findViewById(R.id.skeletonllquickservice2);
            ((SkeletonLayout) view.findViewById(R.id.skeletonIcon)).showSkeleton();
            ((SkeletonLayout) view.findViewById(R.id.skeletonTitle)).showSkeleton();
        }

        {
            View view = viewQuickServices.findViewById(R.id.skeletonllquickservice3);
            ((SkeletonLayout) view.findViewById(R.id.skeletonIcon)).showSkeleton();
            ((SkeletonLayout) view.findViewById(R.id.skeletonTitle)).showSkeleton();
        }

        {
            View view = viewQuickServices.findViewById(R.id.skeletonllquickservice4);
            ((SkeletonLayout) view.findViewById(R.id.skeletonIcon)).showSkeleton();
            ((SkeletonLayout) view.findViewById(R.id.skeletonTitle)).showSkeleton();
        }


        // my plan
        viewMyPlan = getLayoutInflater().inflate(R.layout.view_mp_account_summary_banner, null);
        llContent.addView(viewMyPlan, 2);
        // Each card inserted above benefits counts toward index, so it reads 3 when this method
        // returns.
        ++index;
        viewMyPlan.setVisibility(View.GONE);

        // my package
        viewMyPackage = getLayoutInflater().inflate(R.layout.view_my_package, null);
        llContent.addView(viewMyPackage, 3);
        ++index;
        viewMyPackage.setVisibility(View.GONE);


        // reconnect line
        viewReconnectLine = getLayoutInflater().inflate(R.layout.view_pp_account_summary_banner, null);
        llContent.addView(viewReconnectLine, 1);
        viewReconnectLine.setVisibility(View.GONE);

        // shop devices
        viewShopDevicesSkeleton = getLayoutInflater().inflate(R.layout.acct_summary_view_shopdevices_skeleton, null);
        // The shop devices skeleton always goes last; loadShopDevices later swaps it for the real
        // view at the end.
        llContent.addView(viewShopDevicesSkeleton, llContent.getChildCount());
        ((SkeletonLayout) viewShopDevicesSkeleton.findViewById(R.id.skeletontxtShopDevices)).showSkeleton();
        {
            View view = viewShopDevicesSkeleton.findViewById(R.id.device1);
            ((SkeletonLayout) view.findViewById(R.id.skeletonivdevice)).showSkeleton();
        }
        {
            View view = viewShopDevicesSkeleton.findViewById(R.id.device2);
            ((SkeletonLayout) view.findViewById(R.id.skeletonivdevice)).showSkeleton();
        }

        clExpand.setVisibility(View.GONE);
        // When the profile already has a line status and the shown line is the profile's own, the
        // header is filled from the profile at once; for another line, or with no cached status,
        // the header shows skeletons until the home response.
        if (vivaProfile.getLineStatus() != null &&
                (selectedLine == null || selectedLine.getMsisdnStripped().equals(vivaProfile.getUsername()))) {

            displayPrefetchedHomeHeader();

            v.findViewById(R.id.viewStatusNudge).setVisibility(View.GONE);
            v.findViewById(R.id.viewStatusNudgeGhost).setVisibility(View.GONE);

        } else {

            llButtonsCta.setVisibility(View.GONE);
            txtLineTitle.setText("");
            txtLineSubtitle.setText("");
            txtBilledAmountLabel.setText("");
            skeletonLineStatus.showSkeleton();
            skeletonheader.showSkeleton();

            v.findViewById(R.id.viewStatusNudge).setVisibility(View.GONE);
            v.findViewById(R.id.viewStatusNudgeGhost).setVisibility(View.GONE);
        }
    }

    /**
     * Borrows the update banner from ActivityMainScreen on first use and wires it once; returns
     * null in any other host, and callers then do nothing.
     */
    private View getViewAppUpdate() {
        if (viewAppUpdate == null) {
            if (getActivity() != null && getActivity() instanceof ActivityMainScreen) {
                LinearLayoutSwipeToRemove v = ((ActivityMainScreen) getActivity()).getViewAppUpdate();

                this.viewAppUpdate = v;

                if (this.viewAppUpdate != null) {
                    initializeViewAppUpdate(this.viewAppUpdate);
                }
            }
        }

        return viewAppUpdate;
    }

    /**
     * Tapping the banner opens the app update. When a swipe starts moving it off screen,
     * pull-to-refresh comes back and the tag becomes 0L, which makes the timed hide in
     * displayViewAppUpdate see a different tag and skip.
     */
    private void initializeViewAppUpdate(LinearLayoutSwipeToRemove viewUpdateNotification) {
        viewUpdateNotification.setOnClickListener(view -> appUpdateClicked());

        viewUpdateNotification.setOnSlideAwayListener(new LinearLayoutSwipeToRemove.ISlideAway() {
            @Override
            public void onOutOfScreen() {
                // Once fully off screen the text is hidden and the host restores its status bar
                // colour.
                TextView txtAppUpdate = viewUpdateNotification.findViewById(R.id.txtAppUpdate);
                txtAppUpdate.setVisibility(View.GONE);
                if (getActivity() != null)
                    ((ActionBarActivityBase) getActivity()).changeBackStatusBarColor();


            }

            @Override
            public void onMovingOutOfScreen() {
                swipeToRefresh.setEnabled(true);
                viewUpdateNotification.setTag(0L);
            }
        });
    }

    /**
     * Forgets all fetched data and voids pending responses by zeroing every call key. The inbox
     * survives unless removeInbox is true, which loadData passes only for a no-cache load.
     */
    private void clearData(boolean removeInbox) {
        homeResult = null;
        homeResultUpdated = null;
        banners = null;
        if(removeInbox)
            inboxResult = null;
        eshopHomeResult = null;

        accountSummaryLineReconnection = null;

        msisdnsCallKey = 0;
        campaignsCallKey = 0;
        benefitsCallKey = 0;
        achievementsCallKey = 0;
        shopDevicesCallKey = 0;
        offersCallKey = 0;
        tvAndStreamingCallKey = 0;
    }

    /**
     * Detaches every section view from llContent and nulls its field, so later code sees null
     * instead of a stale view. It also closes popups, collapses the bill panel if open, hides
     * chat, expands the header and slides away the update banner.
     */
    private void clearContent() {
        // Remove previous views
        txtLineStatusValue.setVisibility(View.VISIBLE);
        txtLineStatusLongValue.setVisibility(View.GONE);
        dismissViewSinglePopup();
        dismissViewMultiplePopups();
        if(viewNormalBenefits != null){
            llContent.removeView(viewNormalBenefits);
            viewNormalBenefits = null;
        }
        if(viewRoamingBenefits != null){
            llContent.removeView(viewRoamingBenefits);
            viewRoamingBenefits = null;
        }
        if(viewAchievements != null){
            llContent.removeView(viewAchievements);
            viewAchievements = null;
        }
        if(viewBanners != null){
            llContent.removeView(viewBanners);
            viewBanners = null;
        }
        if(viewOffers != null){
            llContent.removeView(viewOffers);
            viewOffers = null;
        }
        if(viewQuickServices != null){
            llContent.removeView(viewQuickServices);
            viewQuickServices = null;
        }
        if(viewReconnectLine != null){
            llContent.removeView(viewReconnectLine);
            viewReconnectLine = null;
        }
        if(viewMyPlan != null) {
            llContent.removeView(viewMyPlan);
            viewMyPlan = null;
        }
        if(viewMyPackage != null) {
            llContent.removeView(viewMyPackage);
            viewMyPackage = null;
        }
        if(viewTvAndStreaming != null){
            llContent.removeView(viewTvAndStreaming);
            viewTvAndStreaming = null;
        }
        if(viewAddons != null){
            llContent.removeView(viewAddons);
            viewAddons = null;
        }
        if(viewMerchants != null){
            llContent.removeView(viewMerchants);
            viewMerchants = null;
        }
        if(viewShopDevices != null){
            llContent.removeView(viewShopDevices);
            viewShopDevices = null;
        }
        if(viewShopDevicesSkeleton != null){
            llContent.removeView(viewShopDevicesSkeleton);
            viewShopDevicesSkeleton = null;
        }
        if(viewBottomBanners != null){
            llContent.removeView(viewBottomBanners);
            viewBottomBanners = null;
        }
        if(viewNotification != null){
            llContent.removeView(viewNotification);
            viewNotification = null;
        }
        if(viewNudge != null){
            llContent.removeView(viewNudge);
            viewNudge = null;
        }
        // Collapse postpaid
        if(svPostpaidBill.getVisibility() == View.VISIBLE) {
            lineStatusExpandClick();
        }
        clExpand.setVisibility(View.GONE);
        if(svPostpaidBill.getVisibility() == View.VISIBLE) {
            lineStatusExpandClick();
        }
        // Hide Chat
        v.findViewById(R.id.clChat).setVisibility(View.GONE);
        // The header is expanded here without changing floatingUp; loadData collapses it again
        // after the home response when the content is still scrolled down.
        moveFloatingBarDown();
        hideViewAppUpdate();
    }

    /**
     * Fills the header from the cached profile before the network answers. The greeting uses the
     * profile nickname, else the customer name, else an empty name; a nickname made only of spaces
     * counts as missing. Line switching stays off because the line count is not known yet.
     */
    private void displayPrefetchedHomeHeader() {
        VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();
        if(!currentProfile.isAdmin())
            v.findViewById(R.id.btnPayAllLines).setVisibility(View.GONE);
        llButtonsCta.setVisibility(View.GONE);
        txtLineTitle.setText("");
        txtLineSubtitle.setText("");

        String s = "";
        if(vivaProfile.getNickname() != null
                && vivaProfile.getNickname().trim().length() != 0) {
            s = vivaProfile.getNickname();
            s = s.trim();
        } else if(currentProfile.getCustomerName() != null
                && currentProfile.getCustomerName().trim().length() != 0) {
            s = currentProfile.getCustomerName();
            s = s.trim();
        }
        s = String.format(getString(R.string.accountsummary_hello), s);
        if(s == null)
            s = String.format(getString(R.string.accountsummary_hello), "");
        txtHello.setText(s);
        // Fetch initials and msisdn
        txtInitials.setText(vivaProfile.getInitials());
        txtMsisdn.setText(vivaProfile.getUsername());
        // Disable line selection
        llMSISDN.setOnClickListener(null);
        llMSISDN.setBackground(null);
        v.findViewById(R.id.ivInitialsSelector).setVisibility(View.GONE);
        v.findViewById(R.id.clInitials).setOnClickListener(null);
        v.findViewById(R.id.txtSelect).setVisibility(View.GONE);
        // Display line status
        txtLineStatusLongValue.setVisibility(View.GONE);
        txtLineStatusValue.setVisibility(View.VISIBLE);
        txtLineStatusValue.setText(vivaProfile.getLineStatus());
        // The cached status colour is parsed without the fallback that displayHomeHeader has, so
        // it must be a valid colour string.
        txtLineStatusValue.setTextColor(Color.parseColor(vivaProfile.getLineStatusColor()));
        // -- BALANCE TERM
        if(vivaProfile.getServiceType().equalsIgnoreCase("postpaid")) {
            txtMyBalance.setText(R.string.accountsummary_mybill);
            txtLineAutoStatus.setText(getString(R.string.accountsummary_autopay));
            txtAutoState.setText(R.string.autopay);
            ((Button)v.findViewById(R.id.btnLineStatusAuto)).setText(R.string.autopay_accountsummary_setup);
            txtBilledAmountLabel.setText(R.string.accountsummary_billed_amount_due);
        }
        else {
            if(vivaProfile.getServicePackage().equalsIgnoreCase("voice"))
                txtMyBalance.setText(R.string.accountsummary_mybalance);
            else
                txtMyBalance.setText(R.string.accountsummary_myremainingdata);
            txtLineAutoStatus.setText(getString(R.string.accountsummary_autorecharge));
            txtAutoState.setText(R.string.autorecharge);
            ((Button)v.findViewById(R.id.btnLineStatusAuto)).setText(R.string.autorecharge_accountsummary_setup);
            txtBilledAmountLabel.setText(R.string.accountsummary_remaining_balance);
        }
        // The auto state is only shown here; the arrow and the auto CTA stay hidden until
        // displayHomeHeader knows the line.
        txtLineAutoStatusValue.setText(getString(vivaProfile.isAutoSubscribe() ? R.string.accountsummary_on : R.string.accountsummary_off));
        txtAutoStateValue.setText(getString(vivaProfile.isAutoSubscribe() ? R.string.accountsummary_on : R.string.accountsummary_off));
        v.findViewById(R.id.ivAutoArrow).setVisibility(View.GONE);
        setNoAutoCta();
        txtLineAutoStatusValue.setTextColor(ContextCompat.getColor(getContext(), vivaProfile.isAutoSubscribe() ? R.color.colorskyblue : R.color.colorsubtext));
        txtAutoStateValue.setTextColor(ContextCompat.getColor(getContext(), vivaProfile.isAutoSubscribe() ? R.color.colorskyblue : R.color.colorsubtext));
    }

    /**
     * Draws the header from the home response. The greeting name is the nickname of the entry in
     * result.lines whose stripped number matches result.line ignoring case, else result.line's own
     * nickname, else the customer name, else empty. It also sets picker, status, balance wording
     * per service type, auto state and chat.
     */
    private void displayHomeHeader(ParseProvider.AccountSummaryHomeResult result) {
        VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();
        if(!currentProfile.isAdmin())
            v.findViewById(R.id.btnPayAllLines).setVisibility(View.GONE);
        // Display header
        skeletonLineStatus.showOriginal();
        skeletonheader.showOriginal();
        // Find line
        String s = null;
        for(StcLine line : result.lines) {
            if(line != null && line.getMsisdn() != null && result != null && result.line != null
                    && result.line.getMsisdn() != null
                    && line.getMsisdnStripped().compareToIgnoreCase(result.line.getMsisdnStripped()) == 0) {
                String nickname = "";
                if(line.getNickname() != null
                        && line.getNickname().trim().length() != 0) {
                    nickname = line.getNickname();
                    nickname = nickname.trim();
                } else if(currentProfile.getCustomerName() != null
                        && currentProfile.getCustomerName().trim().length() != 0) {
                    nickname = currentProfile.getCustomerName();
                    nickname = nickname.trim();
                }
                s = String.format(getString(R.string.accountsummary_hello), nickname);
                break;
            }
        }
        if(s == null && result != null && result.line != null) {
            String nickname = "";
            if(result.line.getNickname() != null
                    && result.line.getNickname().trim().length() != 0) {
                nickname = result.line.getNickname();
                nickname = nickname.trim();
            } else if(currentProfile.getCustomerName() != null
                    && currentProfile.getCustomerName().trim().length() != 0) {
                nickname = currentProfile.getCustomerName();
                nickname = nickname.trim();
            }
            s = String.format(getString(R.string.accountsummary_hello), nickname);
        }
        if(s == null)
            s = String.format(getString(R.string.accountsummary_hello), "");
        txtHello.setText(s);
        // Fetch initials and msisdn
        txtInitials.setText(vivaProfile.getInitials());
        // The header shows the stripped number; the picker's analytics later adds 973 in front of
        // this text.
        txtMsisdn.setText(result.line.getMsisdnStripped());
        // Click handling for lines change
        if(result.lines.size() <= 1) {
            llMSISDN.setOnClickListener(null);
            llMSISDN.setBackground(null);
            v.findViewById(R.id.ivInitialsSelector).setVisibility(View.GONE);
            v.findViewById(R.id.clInitials).setOnClickListener(null);
            v.findViewById(R.id.txtSelect).setVisibility(View.GONE);
        }
        else {
            llMSISDN.setOnClickListener(clickListenerShowLines);
            v.findViewById(R.id.ivInitialsSelector).setVisibility(View.VISIBLE);
            v.findViewById(R.id.clInitials).setOnClickListener(clickListenerShowLines);
            v.findViewById(R.id.txtSelect).setOnClickListener(clickListenerShowLines);
            v.findViewById(R.id.txtSelect).setVisibility(View.VISIBLE);
        }
        // Display line status
        txtLineStatusLongValue.setVisibility(View.GONE);
        txtLineStatusValue.setVisibility(View.VISIBLE);
        txtLineStatusValue.setText(result.line.getLineStatus());
        // A status colour that cannot be parsed falls back to colortext instead of failing.
        try {
            txtLineStatusValue.setTextColor(Color.parseColor(result.line.getLineStatusColor()));
        }
        catch(Exception e) {
            if(getContext() != null)
                txtLineStatusValue.setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
        }
        // Display balance
        switch(homeResult.line.getServiceType()) {
            case POSTPAIDBB:
            case POSTPAIDVOICE:
                txtBilledAmountLabel.setText(R.string.accountsummary_billed_amount_due);
                txtLineAutoStatus.setText(getString(R.string.accountsummary_autopay));
                txtAutoState.setText(getString(R.string.autopay));
                ((Button) v.findViewById(R.id.btnLineStatusAuto)).setText(R.string.autopay_accountsummary_setup);
                displayPostpaidHeader(result.line);
                break;
            case PREPAIDBB:
                txtBilledAmountLabel.setText(R.string.accountsummary_remaining_balance);
                txtLineAutoStatus.setText(getString(R.string.accountsummary_autorecharge));
                txtAutoState.setText(getString(R.string.autorecharge));
                ((Button) v.findViewById(R.id.btnLineStatusAuto)).setText(R.string.autorecharge_accountsummary_setup);
                displayPrepaidBBHeader(result.line);
                break;
            case PREPAIDVOICE:
                txtBilledAmountLabel.setText(R.string.accountsummary_remaining_balance);
                txtLineAutoStatus.setText(getString(R.string.accountsummary_autorecharge));
                txtAutoState.setText(getString(R.string.autorecharge));
                ((Button) v.findViewById(R.id.btnLineStatusAuto)).setText(R.string.autorecharge_accountsummary_setup);
                displayPrepaidVoiceHeader(result.line);
                break;
            default:
                break;
        }
        // Display Auto Subscription
        txtLineAutoStatusValue.setText(getString(result.line.isAutoSubscribe() ? R.string.accountsummary_on : R.string.accountsummary_off));
        txtLineAutoStatusValue.setTextColor(ContextCompat.getColor(getContext(), result.line.isAutoSubscribe() ? R.color.colorskyblue : R.color.colorsubtext));
        txtAutoStateValue.setText(getString(result.line.isAutoSubscribe() ? R.string.accountsummary_on : R.string.accountsummary_off));
        txtAutoStateValue.setTextColor(ContextCompat.getColor(getContext(), result.line.isAutoSubscribe() ? R.color.colorskyblue : R.color.colorsubtext));
        // When auto-subscribe is off the arrow shows, the row opens the auto flow and setAutoCta
        // may add a second button; when it is on, the row is inert.
        v.findViewById(R.id.ivAutoArrow).setVisibility(result.line.isAutoSubscribe() ? View.GONE : View.VISIBLE);
        if(result.line.isAutoSubscribe())
            setNoAutoCta();
        else
            setAutoCta();
        v.findViewById(R.id.llLineAuto).setOnClickListener(result.line.isAutoSubscribe() ? null : clickListenerAuto);
        // Display chat
        v.findViewById(R.id.clChat).setVisibility(View.VISIBLE);
        v.findViewById(R.id.clChat).setOnClickListener(clickListenerChat);
    }

    /**
     * Shows up to three nudges in stacked slots, each slot having an imaged and an imageless
     * variant, with a plus count on the first. Example: four nudges fill three slots and the first
     * shows the mn_count text for 3. One nudge opens directly on click; several open the nudge
     * list. The host ActivityMainScreen then shows its overlay and, for several nudges, the
     * callback plays the scribble animation on the visible first slot.
     */
    private void displayMultiNudges(ParseProvider.MultiNudgeResult multiNudgeResult) {
        if(!checkLayoutInflater() || getContext() == null || getActivity() == null) return;
        // Remove the previous nudge view
        if(viewNudge != null){
            // The old card is detached but the field is reused, so an empty result leaves
            // viewNudge pointing at a detached view.
            llContent.removeView(viewNudge);
        }
        if(multiNudgeResult.nudges.isEmpty()) return;
        // Inflate multi nudge layout
        viewNudge = getLayoutInflater().inflate(R.layout.view_mn, null);
        llContent.addView(viewNudge, 1);
        index++;
        View nudgeRoot = viewNudge;
        // Fetch views
        View viewImaged1 = nudgeRoot.findViewById(R.id.viewNudge1);
        View viewImageless1 = nudgeRoot.findViewById(R.id.viewNudge1NoImage);
        View viewImaged2 = nudgeRoot.findViewById(R.id.viewNudge2);
        View viewImageless2 = nudgeRoot.findViewById(R.id.viewNudge2NoImage);
        View viewImaged3 = nudgeRoot.findViewById(R.id.viewNudge3);
        View viewImageless3 = nudgeRoot.findViewById(R.id.viewNudge3NoImage);

        // Hide all but the first imaged view
        viewImaged2.setVisibility(View.GONE);
        viewImageless2.setVisibility(View.GONE);
        viewImaged3.setVisibility(View.GONE);
        viewImageless3.setVisibility(View.GONE);
        viewImageless1.setVisibility(View.GONE);
        String sPlus = String.format(getString(R.string.mn_count), multiNudgeResult.nudges.size() - 1);

        viewImaged1.findViewById(R.id.viewCount).setVisibility(multiNudgeResult.nudges.size() > 1 ? View.VISIBLE : View.GONE);
        viewImageless1.findViewById(R.id.viewCount).setVisibility(multiNudgeResult.nudges.size() > 1 ? View.VISIBLE : View.GONE);

        // Fill using nudges
        for(int i = 0; i < Math.min(multiNudgeResult.nudges.size(), 3); ++i) {
            Nudge mn = multiNudgeResult.nudges.get(i);
            if(i == 0) {
                View output = displayNudge(mn, viewImaged1, viewImageless1);
                // Plus Count
                TextView txtCount = (TextView)output.findViewById(R.id.viewCount).findViewById(R.id.txtCount);
                txtCount.setText(sPlus);

                if(getContext() != null){
                    String nudgeType = "";
                    // The analytics type follows the same precedence as openNudge: P2P, then
                    // renewal, then upgrade, else empty.
                    if(mn.isPrepaidToPost()) nudgeType = "P2P";
                    else if(mn.isRenewPlan()) nudgeType = "Contract Renewal";
                    else if(mn.isUpgradePlan()) nudgeType = "Plan Upgrade";
                    Analytics.with(getContext()).track("Multiple Nudge Viewed", new Properties()
                            .putValue("nudge_type", nudgeType)
                    );
                }

            } else if(i == 1) {
                displayNudge(mn, viewImaged2, viewImageless2);
            } else if(i == 2) {
                displayNudge(mn, viewImaged3, viewImageless3);
            }
        }
        View imageVisible = null;
        if(multiNudgeResult.nudges.size() == 1) {
            viewImaged1.findViewById(R.id.viewCount).setVisibility(View.GONE);
            viewImageless1.findViewById(R.id.viewCount).setVisibility(View.GONE);
            nudgeRoot.findViewById(R.id.viewClickable).setTag(multiNudgeResult.nudges.get(0));
            nudgeRoot.findViewById(R.id.viewClickable).setOnClickListener(clickListenerNudge);
        } else {
            nudgeRoot.findViewById(R.id.viewClickable).setTag(multiNudgeResult.nudges);
            nudgeRoot.findViewById(R.id.viewClickable).setOnClickListener(clickListenerNudges);
            if(multiNudgeResult.nudges.get(0).hasImage()) {
                imageVisible = viewImaged1;
            } else {
                imageVisible = viewImageless1;
            }
        }
        final View finalImageVisible = imageVisible;
        ((ActivityMainScreen)getActivity()).displayOverlayNudge(multiNudgeResult, () -> {
            if(finalImageVisible != null){
                LottieAnimationView animationView = finalImageVisible.findViewById(R.id.scribble);
                animationView.playAnimation();
            }
        });
    }

    /**
     * Picks one action by precedence: prepaid-to-postpaid, renewal, upgrade, then a non-empty
     * native link opened without a label. A nudge matching none still logs the click with an empty
     * type. The native-link branch returns without logging when the host is not
     * ActivityMainScreenBase.
     */
    public void openNudge(Nudge nudge){
        String nudgeType = "";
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
                if (getActivity() == null || !(getActivity() instanceof ActivityMainScreenBase)) return;
                ((ActivityMainScreenBase)getActivity()).openNativeOrLinkScreen("", null, nudge.getNativeLink());
        }
        if(this.getContext() != null)
            Analytics.with(this.getContext()).track("Multiple Nudge Clicked", new Properties().putValue("nudge_type", nudgeType));
    }
    /**
     * Chooses the imaged view when the nudge has a non-empty image URL, otherwise the imageless
     * one; the other is set INVISIBLE so the slot keeps its size. With color2 present the content
     * gets a gradient from color1 to color2, otherwise a solid tint of color1. Returns the view
     * that was filled.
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
    /**
     * Replaces the bottom banner container and appends it as the last child of llContent. Banners
     * without a background image are skipped. Each image is taken from the memory cache when
     * present, otherwise fetched and set when the posted callback runs.
     */
    private void displayBottomBanners(final ArrayList<StcBottomBanner> bottomBanners){
        if(!checkLayoutInflater()) return;

        if(viewBottomBanners != null)
            llContent.removeView(viewBottomBanners);

        viewBottomBanners = (LinearLayout) this.getLayoutInflater().inflate(R.layout.acct_summary_view_bottom_banners, null);
        llContent.addView(viewBottomBanners);

        int spacingVertical = (int)this.getResources().getDimension(R.dimen.container_spacingvertical);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewBottomBanners.getLayoutParams();
        // The layout params exist only after addView, which is why the margin is set after
        // attaching.
        params.topMargin = spacingVertical;

        for(StcBottomBanner itBanner:bottomBanners){
            if(itBanner.getBgImage() == null || itBanner.getBgImage().length() == 0)
                continue;
            View viewBottomBannerItem = this.getLayoutInflater().inflate(R.layout.acct_summary_item_bottom_banner, null);
            TextView txtTitle = viewBottomBannerItem.findViewById(R.id.txtTitle);
            txtTitle.setText(itBanner.getTitle());
            txtTitle.setTextColor(Color.parseColor(itBanner.getTitleColor()));

            TextView txtSubTitle = viewBottomBannerItem.findViewById(R.id.txtSubTitle);
            txtSubTitle.setText(itBanner.getSubTitle());
            txtSubTitle.setTextColor(Color.parseColor(itBanner.getSubTitleColor()));

            final ImageView ivBg = viewBottomBannerItem.findViewById(R.id.ivBg);
            Bitmap cachedItem = DataAccess.getInstance().getImageFromMemory(itBanner.getBgImage(), null, ImageCacheProvider.IMAGETYPE.THUMBNAIL);
            ivBg.setImageBitmap(cachedItem);
            if(cachedItem == null) {
                DataAccess.getInstance().getImage(itBanner.getBgImage(), null, false, ImageCacheProvider.IMAGETYPE.THUMBNAIL, bmp -> {
                    handler.post(() -> ivBg.setImageBitmap(bmp));
                });
            }

            TextView txtButton = viewBottomBannerItem.findViewById(R.id.txtButton);
            txtButton.setText(itBanner.getCtaLabel());
            txtButton.setTextColor(Color.parseColor(itBanner.getCtaColor()));
            viewBottomBannerItem.findViewById(R.id.llBg).setBackgroundColor(Color.parseColor(itBanner.getCtaBgColor()));

            // The lambda parameter v hides the fragment field v inside this listener; the banner
            // is captured from the loop.
            viewBottomBannerItem.findViewById(R.id.clAction).setOnClickListener(v -> bottomBannerClick(itBanner));
            if (getContext() != null) {
                txtTitle.setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                txtSubTitle.setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            }

            viewBottomBanners.addView(viewBottomBannerItem);
        }

    }
    /**
     * Fetches the list of lines for the picker. If a msisdns result is already held it is applied
     * again without a call; otherwise the answer replaces homeResult.lines when the home response
     * exists and refreshes the header.
     */
    private void loadMsisdns(final boolean isRefresh){
        if(homeResultUpdated != null){
            if(homeResult != null) {
                homeResult.lines = homeResultUpdated.lines;
            }
            updateHomeHeader(homeResultUpdated);
            return;
        }

        msisdnsCallKey = new java.util.Date().getTime();
        final long callKey = msisdnsCallKey;
        new Thread(() -> {
            final DataResult result = DataAccess.getInstance().getAccountSummaryHomeMsisdnsNative(isRefresh, true);
            handler.post(() -> {
                // Answers that reach a detached fragment or come after a newer call or a reload
                // are dropped.
                if(getContext() == null) return;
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
    /**
     * Refreshes the greeting, family plan icon and picker from the msisdns result. The name comes
     * from the entry matching homeResult.line; if the home response has not arrived yet nothing
     * matches and the greeting has an empty name. Unlike displayHomeHeader, the multi-line case
     * restores the ripple background on the number.
     */
    private void updateHomeHeader(ParseProvider.AccountSummaryHomeResult data){
        VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
        String name = null;
        for(StcLine itLine:data.lines){
            if(itLine == null || itLine.getMsisdn() == null)
                continue;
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
        txtHello.setText(name == null ? String.format(getString(R.string.accountsummary_hello), "") : name);
        txtInitials.setText(vivaProfile.getInitials());

        ivFamilyPlan.setVisibility(data.familyPlan ? View.VISIBLE : View.INVISIBLE);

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
    /**
     * Fills the roaming card with one row per benefit; an empty list hides the skeleton and the
     * list. Rows stop being added once the layout inflater is unavailable.
     */
    private void displayRoamingBenefits(View viewContainer, ArrayList<StcLineRoamingBenefit> benefits){
       if(benefits.size() == 0) {
           viewContainer.findViewById(R.id.skeletonclroamingbenefits).setVisibility(View.GONE);
           viewContainer.findViewById(R.id.llRoamingBenefits).setVisibility(View.GONE);
           return;
        }else {
          ((SkeletonLayout)viewContainer.findViewById(R.id.skeletonclroamingbenefits)).showOriginal();
       }

        LinearLayout llRoamingBenefits = viewContainer.findViewById(R.id.llRoamingBenefits);
        llRoamingBenefits.removeAllViews();
        for(StcLineRoamingBenefit itBenefit:benefits){
            if(!checkLayoutInflater()) break;
            View viewItem = this.getLayoutInflater().inflate(R.layout.acct_summary_item_roaming_benefit_u, null);
            //Icon
            TextView txtIcon = viewItem.findViewById(R.id.txtIcon);
            // Icons come as a backslash and hex digits; inserting u turns them into Java unicode
            // escapes that unescapeJava decodes. Example: a backslash followed by e001 becomes the
            // single character U+E001 of the icon font.
            txtIcon.setText(StringEscapeUtils.unescapeJava(itBenefit.getIcon().replace("\\", "\\u")));

            //Title
            TextView txtTitle = viewItem.findViewById(R.id.txtTitle);
            txtTitle.setText(itBenefit.getName());

            viewItem.findViewById(R.id.txtSubTitle).setVisibility(View.VISIBLE);

            // Data units MB, GB and TB use the gigs format string; other units show the value and
            // unit separated by a space and trimmed, so an empty unit leaves only the value.
            // Unlimited benefits show the unlimited text in either format.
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
    /**
     * Fills four fixed slots from the featured services and stores the category list on the
     * view-all label for the full sheet. Slots past the list size become INVISIBLE so the grid
     * keeps its shape. Example: two services fill slots 1 and 2 and leave 3 and 4 invisible.
     */
    private void displayQuickServices(View viewContainer, ArrayList<StcQuickService> services, ArrayList<ParseProvider.CategoryQuickServices> categories, boolean isGlobal){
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
            // A service with an image URL shows the image; otherwise the icon font glyph shows.
            // The glyph text is set in both cases.
            txtIcon.setVisibility(itService.getImage() == null || itService.getImage().length() == 0 ? View.VISIBLE : View.INVISIBLE);
            txtIcon.setText(StringEscapeUtils.unescapeJava(itService.getIcon().replace("\\", "\\u")));

            ImageView ivIcon = viewItem.findViewById(R.id.ivIcon);
            ivIcon.setVisibility(itService.getImage() == null || itService.getImage().length() == 0 ? View.INVISIBLE : View.VISIBLE);
            if(itService.getImage() != null && itService.getImage().length() > 0)
                Picasso.get().load(itService.getImage()).into(ivIcon);

            // Tag
            viewItem.findViewById(R.id.clQuickServiceTag).setVisibility(itService.hasTag() ? View.VISIBLE : View.GONE);
            TextView txtQuickServiceTag = viewItem.findViewById(R.id.txtQuickServiceTag);
            txtQuickServiceTag.setText(itService.getTagLabel());
            // Tag and background colours come from the server; a value that fails to parse is
            // skipped and the layout's default colour stays.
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


            viewItem.setTag(itService);
            viewItem.setOnClickListener(clickListenerQuickService);
        }

    }
    /**
     * Fetches nudges for the selected line, or with a null number for the profile's own line; a
     * successful, valid answer is drawn by displayMultiNudges.
     */
    private void loadMultiNudges(final boolean isRefresh){
        new Thread(() -> {
            String msisdn = FragmentSTCAccountSummary.this.selectedLine == null ? null : FragmentSTCAccountSummary.this.selectedLine.getMsisdnStripped();
            final DataResult result = DataAccess.getInstance().fetchMultiNudgeNative(msisdn, isRefresh);
            handler.post(() -> {
                if(result.succeeded() && result.hasValidData(ParseProvider.MultiNudgeResult.class))
                    displayMultiNudges((ParseProvider.MultiNudgeResult)result.getData());
            });
        }).start();
    }
    /**
     * The parameter is the home response's line and hides the selectedLine field. A failed call,
     * wrong data or a missing questCampaignInfo hides the card; otherwise skeletons give way to
     * the real content.
     */
    private void loadAchievements(final boolean isRefresh, final StcLine selectedLine){
        achievementsCallKey = new java.util.Date().getTime();
        final long callKey = achievementsCallKey;
        new Thread(() -> {
            final DataResult result = DataAccess.getInstance().getAccountSummaryAchievementsNative(selectedLine.getMsisdn(), isRefresh, true);
            handler.post(() -> {
                if(getContext() == null) return;
                if(callKey != achievementsCallKey) return;

                if(result.failed() || !result.hasValidData(ParseProvider.AccountSummaryAchievementsResult.class)) {
                    viewAchievements.setVisibility(View.GONE);
                }else {

                    ParseProvider.AccountSummaryAchievementsResult data = (ParseProvider.AccountSummaryAchievementsResult)result.getData();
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

    /**
     * Shows earned GB, days left and the GB still waiting, and sizes the filled bar by its percent
     * width. With nothing waiting the bar is full; otherwise its share is computed from earned
     * over earned plus waiting.
     */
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
        float progress = 1;
        if (achievements.questCampaignInfo.getGbWaiting() > 0) {
            progress = (float) (achievements.questCampaignInfo.getGbEarned() / (achievements.questCampaignInfo.getGbEarned() + achievements.questCampaignInfo.getGbWaiting()));
        }
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) viewAchievements.findViewById(R.id.llFilled).getLayoutParams();
        lp.matchConstraintPercentWidth = progress;
        viewAchievements.findViewById(R.id.llFilled).setLayoutParams(lp);
        viewAchievements.findViewById(R.id.clShowMore).setVisibility(View.VISIBLE);
        viewAchievements.findViewById(R.id.clShowMore).setOnClickListener(clickListenerShowMoreQuests);
        viewAchievements.findViewById(R.id.ivHelp).setVisibility(View.VISIBLE);
        viewAchievements.findViewById(R.id.ivHelp).setOnClickListener(clickListenerAchievementsHelp);
    }

    /**
     * The parameter is not read. Offers held from an earlier cached load are drawn at once;
     * otherwise the inbox is fetched and only a non-empty offers list is drawn. When nothing is
     * drawn viewOffers stays GONE from showSkeletons.
     */
    private void loadOffers(boolean useSharedHome) {
        if (this.getActivity() == null) {
            return;
        }

        if (inboxResult != null && inboxResult.accountSummaryoffers != null && inboxResult.accountSummaryoffers.size() > 0) {
            displayOffers(inboxResult.accountSummaryoffers);
        } else {
            long callKey = new Date().getTime();
            offersCallKey = callKey;

            Thread thread = new Thread(() -> {
                DataResult inboxResultLoc = DataAccess.getInstance().getInboxForHomeNative(true);
                handler.post(() -> {
                    // The stored inbox is dropped before the checks, so a stale or failed answer
                    // also leaves inboxResult null.
                    inboxResult = null;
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

    /**
     * The packageId is the number sent with the campaigns call. One response feeds three sections:
     * banners, popups and merchant cards. On failure only the banners card is hidden; popups and
     * merchants stay as they were.
     */
    private void loadCampaigns(boolean useSharedHome, String packageId) {
        if (this.getActivity() == null) {
            return;
        }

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
                        displayPopups(cr.popups);
                        displayMerchants(cr.cards);
                    }
                });
            });
            thread.start();
        }
    }

    /**
     * Draws one card per offer and shows the section. Images come from the memory cache when
     * present, otherwise load asynchronously.
     */
    private void displayOffers(ArrayList<Offer> os) {
        viewOffers.setVisibility(View.VISIBLE);
        LinearLayout llOffers = viewOffers.findViewById(R.id.llOffers);
        llOffers.removeAllViews();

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
                DataAccess.getInstance().getImage(_o.getImageUrl(), null, false, ImageCacheProvider.IMAGETYPE.THUMBNAIL, b -> handler.post(() -> offerIv.setImageBitmap(b)));
            }

            // The image corners are rounded with a radius of generic_2 by an outline that also
            // turns clipping on; the outline provider returns without a shape while the fragment
            // has no context.
            ViewOutlineProvider offersViewOutlineProvider = new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    if (getContext() == null) {
                        return;
                    }
                    int radius = getResources().getDimensionPixelSize(R.dimen.generic_2);
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                    view.setClipToOutline(true);
                }
            };
            offerIv.setOutlineProvider(offersViewOutlineProvider);

            ((TextView) view.findViewById(R.id.txtOfferTitle)).setText(_o.getTitle());
            // An empty or null subtitle hides the description line.
            view.findViewById(R.id.txtOfferDesc).setVisibility(_o.getSubTitle() == null || _o.getSubTitle().length() == 0 ? View.GONE : View.VISIBLE);
            ((TextView) view.findViewById(R.id.txtOfferDesc)).setText(_o.getSubTitle());
            TextView tvc = view.findViewById(R.id.txtOfferCategory);
            tvc.setText(_o.getCategory());
            String harmony_color_code = _o.getCategoryColor();
            // The category colour must be a valid colour string; parseColor is not guarded here.
            tvc.getBackground().setColorFilter(Color.parseColor(harmony_color_code), PorterDuff.Mode.SRC_ATOP);

            llOffers.addView(view);
        }
    }

    /**
     * Builds one card per banner, choosing the Arabic or English fields by layout direction. An
     * icon type of class shows a font glyph, any other type shows an image. A free banner shows
     * the free label without a unit; otherwise a negative price hides the price block and any
     * other price is shown with String.valueOf, so 2.5 reads 2.5.
     */
    private void displayBanners(View rootView, ArrayList<StcBanner> bannersLoc) {
        LinearLayout llBanners = rootView.findViewById(R.id.llBanners);
        llBanners.removeAllViews();
        for (StcBanner bannerLoc : bannersLoc) {
            if (!checkLayoutInflater() || getContext() == null) {
                break;
            }

            View view = getLayoutInflater().inflate(R.layout.acct_summary_item_banner_offer, null);
            view.setTag(bannerLoc);
            view.setOnClickListener(clickListenerBanner);
            ImageView iconIv = view.findViewById(R.id.ivIcon);
            TextView iconTv = view.findViewById(R.id.txtIcon);
            String type = Environment.isRTL(getContext()) ? bannerLoc.getIconTypeAr() : bannerLoc.getIconTypeEn();
            if (type.equalsIgnoreCase("class")) {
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
            // Only a null subtitle hides the line; an empty string keeps it visible.
            view.findViewById(R.id.txtSubTitle).setVisibility(subTitle != null ? View.VISIBLE : View.GONE);
            ((TextView) view.findViewById(R.id.txtSubTitle)).setText(subTitle);
            boolean isFree = Environment.isRTL(getContext()) ? bannerLoc.isPriceFreeAr() : bannerLoc.isPriceFreeEn();
            if (isFree) {
                ((TextView) view.findViewById(R.id.txtPriceValue)).setText(R.string.accountsummary_banner_free);
                view.findViewById(R.id.txtPriceUnit).setVisibility(View.GONE);
            } else {
                double price = Environment.isRTL(getContext()) ? bannerLoc.getPriceAr() : bannerLoc.getPriceEn();
                if (price < 0) {
                    view.findViewById(R.id.clPrice).setVisibility(View.GONE);
                } else {
                    ((TextView) view.findViewById(R.id.txtPriceValue)).setText(String.valueOf(price));
                }
            }
            String color = Environment.isRTL(getContext()) ? bannerLoc.getBgColorAr() : bannerLoc.getBgColorEn();
            view.findViewById(R.id.clLimitedOfferContent).getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);

            llBanners.addView(view);
        }
    }

    /**
     * Fetches whether the line needs reconnecting and its plan details. A need value of 1 shows
     * the reconnect banner. The record is kept so loadData can draw the plan card if this answer
     * arrives before the home response; displayMyPlan itself returns early while homeResult is
     * null.
     */
    private void loadReconnectionStatus() {
        Thread thread = new Thread(() -> {
            StcLine line = selectedLine;
            DataResult result = DataAccess.getInstance().getAccountSummaryReconnectionStatusNative(line == null ? null : line.getMsisdn(), true);
            // A new main-looper Handler is built here instead of the fragment's handler field.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                // A response for a line that is no longer selected is dropped.
                if (line != selectedLine) return;
                if (result.succeeded() && result.getData() instanceof ParseProvider.AccountSummaryReconnectLine) {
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

    /**
     * Makes no network call: the thread builds a successful result locally and posts it. The
     * single item shown is built from the banner title and text in the home response, and nothing
     * is drawn while homeResult is null or a newer call has replaced this one.
     */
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

    /**
     * Shows the section with its title from homeResult and a pager of items. In right-to-left
     * layouts the list is reversed and the pager starts on its last page so the first item still
     * appears first. Example: items a, b, c become c, b, a and page 2 shows a.
     */
    private void displayTvAndStreaming(ArrayList<TvAndStreamingItem> tvAndStreamingItems) {
        if (this.getActivity() == null || getContext() == null) {
            return;
        }

        ((TextView) viewTvAndStreaming.findViewById(R.id.txtTvAndStreamingItems)).setText(homeResult.shahidSectionTitle);
        viewTvAndStreaming.setVisibility(View.VISIBLE);
        ArrayList<TvAndStreamingItem> items = (ArrayList<TvAndStreamingItem>) tvAndStreamingItems.clone();
        if (Environment.isRTL(getContext())) {
            Collections.reverse(items);
        }
        AdapterTvAndStreaming adapter = new AdapterTvAndStreaming(getContext(), items, clickListenerTvAndStreamingItem);
        ViewPagerWrapContent viewPager = viewTvAndStreaming.findViewById(R.id.vpTvAndStreamingItems);
        int pageMargin = 10;
        viewPager.setPageMargin(pageMargin);
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(adapter);
        viewPager.setVisibility(View.VISIBLE);

        if (Environment.isRTL(getContext()) && tvAndStreamingItems.size() > 0) {
            viewPager.setCurrentItem(tvAndStreamingItems.size() - 1);
        }
    }

    /**
     * Shows the add-on cards and wires view-all to the addonsavailable screen with the current
     * line number as the line parameter. Cards are added in the order of the addons list passed
     * in.
     */
    private void displayAddons(ArrayList<AccountSummaryAddon> addons) {
        if (this.getActivity() == null || getContext() == null) {
            return;
        }

        if (!checkLayoutInflater()) {
            return;
        }

        if (addons.size() > 0) {
            LinearLayout llCards = viewAddons.findViewById(R.id.llAddonsCards);
            llCards.removeAllViews();

            viewAddons.setVisibility(View.VISIBLE);
            viewAddons.findViewById(R.id.txtViewAllAddons).setOnClickListener(v -> {
                if (getActivity() instanceof ActionBarActivityBase) {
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

    /**
     * Builds one add-on card; its click area is tagged with the addon for clickListenerAddon. The
     * image is cleared first and Picasso loads the background without a placeholder.
     */
    private View getAddonView(AccountSummaryAddon addon) {
        View view = getLayoutInflater().inflate(R.layout.view_addons_accnt_summary_card, null);
        ((TextView) view.findViewById(R.id.txtAccntSummaryCard)).setText(addon.getTitle());
        ShapeableImageView sivCardImage = view.findViewById(R.id.sivAccntSummaryCard);
        sivCardImage.setImageBitmap(null);

        Picasso p = Picasso.get();
        p.load(addon.getBackgroundImage()).noPlaceholder().into(sivCardImage);

        ((TextView) view.findViewById(R.id.txtAct)).setText(addon.getDescription());
        view.findViewById(R.id.llClick).setTag(addon);
        view.findViewById(R.id.llClick).setOnClickListener(clickListenerAddon);

        return view;
    }

    /**
     * Shows the merchant grid, each cell tagged with its Merchant. View-all switches the host to
     * its rewards tab.
     */
    private void displayMerchants(ArrayList<Merchant> ms) {
        if (this.getActivity() == null || getContext() == null) {
            return;
        }

        if (!checkLayoutInflater()) {
            return;
        }

        if (ms.size() > 0) {
            LinearLayout llMerchants = viewMerchants.findViewById(R.id.llMerchants);
            llMerchants.removeAllViews();

            viewMerchants.setVisibility(View.VISIBLE);

            ArrayList<Merchant> items = (ArrayList<Merchant>) ms.clone();
            if (Environment.isRTL(getContext())) {
                Collections.reverse(items);
            }

            viewMerchants.findViewById(R.id.txtViewAllMerchants).setOnClickListener(clickListenerViewAllMerchants);

            // When any merchant has a tooltip, the others keep its space so the grid stays aligned
            boolean hasAnyTooltip = false;
            // The loop ends at the first merchant with a non-empty tooltip.
            for (Merchant _m : ms) {
                if (hasAnyTooltip || (_m.getToolTip() != null && _m.getToolTip().length() > 0)) {
                    hasAnyTooltip = true;
                    break;
                }
            }
            for (Merchant merchant : ms) {
                View merchantView = getMerchantView(merchant, hasAnyTooltip);
                llMerchants.addView(merchantView);
            }
        }
    }

    /**
     * A merchant with a tooltip shows it; one without keeps the space INVISIBLE when some other
     * merchant has a tooltip, else the tooltip is GONE.
     */
    private View getMerchantView(Merchant m, boolean show_tooltip) {
        View view = getLayoutInflater().inflate(R.layout.view_nto2_revamp_merchant_griditem, null);

        if (m.getToolTip() != null && m.getToolTip().length() > 0) {
            view.findViewById(R.id.txtTooltip).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.txtTooltip)).setText(m.getToolTip());
        } else {
            view.findViewById(R.id.txtTooltip).setVisibility(show_tooltip ? View.INVISIBLE : View.GONE);
        }

        ImageView ivMerchant = view.findViewById(R.id.ivMerchant);
        ivMerchant.setImageBitmap(null);

        Picasso p = Picasso.get();
        p.load(m.getImageTail()).noPlaceholder().into(ivMerchant);

        view.findViewById(R.id.llMerchantClicker).setTag(m);
        view.findViewById(R.id.llMerchantClicker).setOnClickListener(clickListenerMerchant);
        return view;
    }

    // Pager that creates the popups and renders them inside the multi-popup layout.
    private class AdapterPopups extends PagerAdapter {
        /**
         * The popups shown as pages; one page is created per entry.
         */
        ArrayList<StcPopup> popups;
        public AdapterPopups(ArrayList<StcPopup> popups) {
            this.popups = popups;
        }

        @Override
        public int getCount() {
            return popups.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes the full pager width.
            return(1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            StcPopup popup = popups.get(position);
            View view = LayoutInflater.from(FragmentSTCAccountSummary.this.getContext()).inflate(R.layout.acct_summary_item_multipopup, container, false);
            populatePopup(view, popup);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }

    /**
     * Swaps the shop devices skeleton for the real section at the end of llContent, hidden until
     * devices arrive. A held eshop result is reused without a call; otherwise the devices are
     * fetched and shown only when the list is non-empty. Failures leave the section hidden.
     */
    private void loadShopDevices(boolean forceRefresh) {
        if (getActivity() == null || getContext() == null || !checkLayoutInflater())
            return;

        if (viewShopDevices != null) {
            llContent.removeView(viewShopDevices);
            viewShopDevices = null;
        }
        if (viewShopDevicesSkeleton != null) {
            llContent.removeView(viewShopDevicesSkeleton);
            viewShopDevicesSkeleton = null;
        }

        viewShopDevices = getLayoutInflater().inflate(R.layout.acct_summary_view_shopdevices, null);
        llContent.addView(viewShopDevices, llContent.getChildCount());
        viewShopDevices.setVisibility(View.GONE);

        if (this.eshopHomeResult != null) {
            if (this.eshopHomeResult.devices.size() > 0) {
                String allDevicesUrl = this.eshopHomeResult.allDevicesLink;
                viewShopDevices.findViewById(R.id.txtViewAllShopDevices).setTag(allDevicesUrl);
                viewShopDevices.findViewById(R.id.txtViewAllShopDevices).setOnClickListener(clickListenerViewAllShopDevices);
                viewShopDevices.setVisibility(View.VISIBLE);
                displayShopDevices(viewShopDevices, eshopHomeResult.devices);
            }
            return;
        }
        shopDevicesCallKey = new Date().getTime();
        final long callKey = shopDevicesCallKey;// responses of calls superseded by a newer one are ignored

        Thread thread = new Thread(() -> {

            DataResult eshop = DataAccess.getInstance().getAccountSummaryEshopDevicesNative(forceRefresh, true);

            handler.post(() -> {

                llContent.removeView(viewShopDevicesSkeleton);

                if (eshop.failed() || !eshop.hasValidData(ParseProvider.EshopHomeResult.class)) {
                    return;
                }

                if (callKey != shopDevicesCallKey) {
                    return;
                }

                eshopHomeResult = (ParseProvider.EshopHomeResult)eshop.getData();

                if (eshopHomeResult.devices.size() > 0) {
                    String allDevicesUrl = this.eshopHomeResult.allDevicesLink;
                    viewShopDevices.findViewById(R.id.txtViewAllShopDevices).setTag(allDevicesUrl);
                    viewShopDevices.findViewById(R.id.txtViewAllShopDevices).setOnClickListener(clickListenerViewAllShopDevices);
                    viewShopDevices.setVisibility(View.VISIBLE);
                    displayShopDevices(viewShopDevices, eshopHomeResult.devices);
                }
            });
        });
        thread.start();
    }

    /**
     * Builds the devices pager from a copy of the list; in right-to-left layouts the copy is
     * reversed and the pager starts on the last page so the first device appears first.
     */
    private void displayShopDevices(View view, ArrayList<EshopDevice> devices) {
        if (getActivity() == null || getContext() == null)
            return;

        ArrayList<EshopDevice> devicesLayout = (ArrayList<EshopDevice>) devices.clone();

        if (Environment.isRTL(getContext()))
            Collections.reverse(devicesLayout);

        AdapterEshopDevices adapter = new AdapterEshopDevices(getContext(), devicesLayout, true, clickListenerDevice);
        ViewPagerWrapContent vp = view.findViewById(R.id.vpShopDevices);
        vp.setPageMargin(10);
        vp.setOffscreenPageLimit(5);
        vp.setAdapter(adapter);
        vp.setVisibility(View.VISIBLE);

        if (Environment.isRTL(getContext()) && devices.size() > 0)
            vp.setCurrentItem(devices.size() - 1);
    }

    // <editor-fold desc="Popups">
    private void displayPopups(ArrayList<StcPopup> popups) {
        if (popups.size() == 0)
            return;

        // Pull-to-refresh is disabled while popups are shown.
        swipeToRefresh.setEnabled(false);

        // The overlay appears 500 ms later; exactly one popup gets the single layout, more than
        // one get the pager.
        handler.postDelayed(() -> {
            if (popups.size() == 1)
                displaySinglePopup(popups.get(0));
            else
                displayMultiPopups(popups);

            if (getContext() != null)
                Analytics.with(getContext()).track("Segmented Pop Up Viewed");
        }, 500);
    }

    /**
     * Covers rlContainer with a full-size overlay holding one popup, padded on both sides by 1.5
     * times activity_margin. Example: a 16 px margin gives 24 px on each side. Tapping the overlay
     * outside the card closes it and logs the close.
     */
    private void displaySinglePopup(StcPopup popup) {
        if (!checkLayoutInflater())
            return;

        viewSinglePopup = getLayoutInflater().inflate(R.layout.acct_summary_view_popup, null);
        ((ViewGroup)rlContainer).addView(viewSinglePopup);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewSinglePopup.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        viewSinglePopup.setLayoutParams(layoutParams);
        int popupPadding = (int)((int)getResources().getDimension(R.dimen.activity_margin) * 1.5);
        viewSinglePopup.setPadding(popupPadding, 0, popupPadding, 0);

        View popup_inflated = viewSinglePopup.findViewById(R.id.popup);
        popup_inflated.findViewById(R.id.ivClose).setOnClickListener((view) -> {
            dismissViewSinglePopup();
            if (getContext() != null)
                Analytics.with(getContext()).track("Segmented Pop Up Closed");
        });
        popup_inflated.setClickable(true);
        // Swallow taps on the popup content card so they don't reach the
        // overlay's dismiss listener. The listener only needs to exist;
        // view is unused.
        popup_inflated.setOnClickListener(v -> {});
        viewSinglePopup.setOnClickListener((view) -> {
            dismissViewSinglePopup();
            if (getContext() != null)
                Analytics.with(getContext()).track("Segmented Pop Up Closed");
        });

        populatePopup(popup_inflated, popup);

        fadeinView(viewSinglePopup);
    }

    /**
     * Covers rlContainer with a pager of popups whose side padding of two margins, with clipping
     * to padding off, lets the neighbouring pages peek in. Example: a 16 px margin gives 32 px
     * padding and a 16 px gap. Up to ten pages on each side stay alive. Tapping outside closes all
     * popups.
     */
    private void displayMultiPopups(ArrayList<StcPopup> popups) {

        AdapterPopups adapter = new AdapterPopups(popups);

        if (!checkLayoutInflater())
            return;

        if (getContext() == null)
            return;

        viewMultiPopups = getLayoutInflater().inflate(R.layout.acct_summary_view_multipopup, null);
        ((ViewGroup)rlContainer).addView(viewMultiPopups);

        viewMultiPopups.setOnClickListener((view) -> {
            dismissViewMultiplePopups();
            if (getContext() != null)
                Analytics.with(getContext()).track("Segmented Pop Up Closed");
        });
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewMultiPopups.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        viewMultiPopups.setLayoutParams(layoutParams);

        ViewPagerWrapContent popupsView = viewMultiPopups.findViewById(R.id.vpPopups);
        popupsView.setShrink();
        popupsView.setClipToPadding(false);
        int screen_margin = (int)getResources().getDimension(R.dimen.activity_margin);
        popupsView.setPadding(2 * screen_margin, 0, 2 * screen_margin, 0);
        popupsView.setPageMargin(screen_margin);

        popupsView.setOffscreenPageLimit(10);
        popupsView.setAdapter(adapter);
        popupsView.setVisibility(View.VISIBLE);

        // In RTL the pager starts on the last popup
        if (Environment.isRTL(getContext()) && popups.size() > 0) {
            popupsView.setCurrentItem(popups.size() - 1);
        }

        // One pointer per popup with an invisible spacer between each pair. Example: three popups
        // give pointer, spacer, pointer, spacer, pointer, and only the pointers go into
        // ivPointers, whose positions match the page positions.
        LinearLayout llPointers = viewMultiPopups.findViewById(R.id.llPointers);
        llPointers.removeAllViews();
        llPointers.setWeightSum(popups.size());
        ArrayList<ImageView> ivPointers = new ArrayList<>();
        int firstIndex, lastIndex;
        // The highlighted pointer is the first page in left-to-right layouts and the last in
        // right-to-left, matching the page setCurrentItem selects above.
        firstIndex = Environment.isRTL(getContext()) ? (popups.size() - 1) : 0;
        lastIndex = Environment.isRTL(getContext()) ? 0 : (popups.size() - 1);

        for(int i = 0; i < popups.size(); i++) {
            if (getContext() == null)
                return;
            ImageView ivPointer = new ImageView(getContext());
            ivPointer.setImageResource(i == firstIndex ? R.drawable.square_white : R.drawable.square_grey);
            ivPointer.setAdjustViewBounds(true);
            llPointers.addView(ivPointer);
            ivPointer.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
            ivPointer.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
            ((LinearLayout.LayoutParams)ivPointer.getLayoutParams()).weight = 1f;

            ivPointers.add(ivPointer);

            if (i != lastIndex) {
                ImageView viewPaddingLeft = new ImageView(getContext());
                viewPaddingLeft.setImageResource(R.drawable.square_grey);
                viewPaddingLeft.setAdjustViewBounds(true);
                llPointers.addView(viewPaddingLeft);
                viewPaddingLeft.setVisibility(View.INVISIBLE);
                viewPaddingLeft.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                viewPaddingLeft.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
                ((LinearLayout.LayoutParams) viewPaddingLeft.getLayoutParams()).weight = 1f;
            }
        }

        popupsView.setTag(ivPointers);
        popupsView.addOnPageChangeListener(new PopupsOnPageChangeListener(ivPointers));
        fadeinView(viewMultiPopups);
    }

    private class PopupsOnPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Pointer images in page order, shared with the pager tag.
         */
        private ArrayList<ImageView> ivPointers;
        private PopupsOnPageChangeListener(ArrayList<ImageView> ivPointers) {
            this.ivPointers = ivPointers;
        }

        /**
         * Only the pointers beside the new page are greyed before the new one is lit, which keeps
         * the indicator right when the user moves one page at a time.
         */
        public void onPageSelected(int position) {
            if (position - 1 >= 0)
                ivPointers.get(position - 1).setImageResource(R.drawable.square_grey);
            if (position + 1 < ivPointers.size())
                ivPointers.get(position + 1).setImageResource(R.drawable.square_grey);

            ivPointers.get(position).setImageResource(R.drawable.square_white);
        }

        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    }

    /**
     * Fills one popup card. The button layout is decided from the English titles: with neither
     * action titled both buttons hide; with only the first, its text goes on btn2 styled as a
     * filled button; with both, btn1 takes the first and a hollow pink btn2 the second. A click
     * shows the progress block, hides the buttons and reports the action. The image link falls
     * back to the icon link, and a skeleton covers it until the image arrives.
     */
    private void populatePopup(View popup, StcPopup content) {
        if (getContext() == null)
            return;
        ((TextView)popup.findViewById(R.id.txtTitle)).setText(Environment.isRTL(getContext()) ? content.getTitleAr() : content.getTitleEn());
        ((TextView)popup.findViewById(R.id.txtText1)).setText(Environment.isRTL(getContext()) ? content.getFirstSubTitleAr() : content.getFirstSubTitleEn());
        ((TextView)popup.findViewById(R.id.txtText2)).setText(Environment.isRTL(getContext()) ? content.getSecondSubTitleAr() : content.getSecondSubTitleEn());
        ((TextView)popup.findViewById(R.id.txtText3)).setText(Environment.isRTL(getContext()) ? content.getThirdSubTitleAr() : content.getThirdSubTitleEn());

        if (content.getSecondActionTitleEn() == null || content.getSecondActionTitleEn().trim().length() == 0) {
            if (content.getFirstActionTitleEn() == null || content.getFirstActionTitleEn().trim().length() == 0) {
                popup.findViewById(R.id.btn1).setVisibility(View.GONE);
                popup.findViewById(R.id.btn2).setVisibility(View.GONE);
            } else {
                ((Button)popup.findViewById(R.id.btn2)).setText(Environment.isRTL(getContext()) ? content.getFirstActionTitleAr() :  content.getFirstActionTitleEn());
                popup.findViewById(R.id.btn1).setVisibility(View.GONE);
                Button button2 = ((Button)popup.findViewById(R.id.btn2));
                button2.setBackgroundResource(R.drawable.rippleeffectbutton);
                button2.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));

                button2.setOnClickListener(v -> {
                    View llProgress = popup.findViewById(R.id.llProgress);
                    llProgress.setVisibility(View.VISIBLE);

                    View llButtons = popup.findViewById(R.id.llButtons);
                    llButtons.setVisibility(View.INVISIBLE);

                    buttonOneClick(llProgress, llButtons, content);
                });
            }
        }
        else {
            Button button2 = ((Button)popup.findViewById(R.id.btn2));
            button2.setBackgroundResource(R.drawable.rippleeffectbuttonhollowpink);
            button2.setTextColor(ContextCompat.getColor(getContext(), R.color.colorpink));

            ((Button)popup.findViewById(R.id.btn1)).setText(Environment.isRTL(getContext()) ? content.getFirstActionTitleAr() : content.getFirstActionTitleEn());
            button2.setText(Environment.isRTL(getContext()) ? content.getSecondActionTitleAr() : content.getSecondActionTitleEn());

            popup.findViewById(R.id.btn1).setOnClickListener(v -> {
                View llProgress = popup.findViewById(R.id.llProgress);
                llProgress.setVisibility(View.VISIBLE);
                llProgress.setVisibility(View.VISIBLE);

                View llButtons = popup.findViewById(R.id.llButtons);
                llButtons.setVisibility(View.INVISIBLE);

                buttonOneClick(llProgress, llButtons, content);
            });
            popup.findViewById(R.id.btn2).setOnClickListener(v -> {
                View llProgress = popup.findViewById(R.id.llProgress);
                llProgress.setVisibility(View.VISIBLE);

                View llButtons = popup.findViewById(R.id.llButtons);
                llButtons.setVisibility(View.INVISIBLE);

                buttonTwoClick(llProgress, llButtons, content);
            });
        }

        ((SkeletonLayout)popup.findViewById(R.id.skeletonivimage)).showSkeleton();
        ImageView ivImage = popup.findViewById(R.id.ivImage);
        ivImage.setImageBitmap(null);
        String imageLink = Environment.isRTL(getContext()) ? content.getImageAr() :  content.getImageEn();
        if (imageLink == null || imageLink.trim().length() == 0)
            imageLink = Environment.isRTL(getContext()) ? content.getIconAr() :  content.getIconEn();

        // The image is fetched without the memory check used elsewhere, and the callback is posted
        // to the main thread before the skeleton is removed.
        DataAccess.getInstance().getImage(imageLink, null, true, ImageCacheProvider.IMAGETYPE.NORMAL, (imageBytes) -> {
            handler.post(() -> {
                ivImage.setImageBitmap(imageBytes);
                ((SkeletonLayout) popup.findViewById(R.id.skeletonivimage)).showOriginal();
            });
        });
    }
    // </editor-fold>

    private void displayPostpaidHeader(StcLine line) {
        // Postpaid header: the title shows the billed amount followed by BHD and the button pays
        // the bill. The expand arrow and details link show only while the header is expanded. The
        // bill panel rows are filled here; the roaming pay-as-you-go row shows for postpaid voice
        // only, and pay-all-lines targets postpaid lines.
        if (getContext() == null)
            return;
        txtMyBalance.setText(R.string.accountsummary_mybill);
        llButtonsCta.setVisibility(View.VISIBLE);
        btnLineStatus.setText(R.string.accountsummary_linestatus_paybill);
        btnLineStatus.setOnClickListener(clickListenerPayBill);
        txtLineSubtitle.setText(R.string.accountsummary_linestatus_vat);
        txtLineTitle.setText(line.getBilledAmountDue() + " BHD");
        if (llLineInfo.getVisibility() == View.VISIBLE) {
            ivLineExpandArrowDown.setVisibility(View.VISIBLE);
            txtViewLineDetails.setVisibility(View.VISIBLE);
            llSeperatorLineExpand.setVisibility(View.VISIBLE);
            ivLineExpandArrow.setOnClickListener(clickListenerLineStatusExpand);
            clExpand.setVisibility(View.VISIBLE);
        }

        v.findViewById(R.id.clExtLineStatus).setVisibility(View.VISIBLE);
        TextView txtExtLineStatusValue = ((TextView)v.findViewById(R.id.txtExtLineStatusValue));
        txtExtLineStatusValue.setText(line.getLineStatus());
        txtExtLineStatusValue.setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        v.findViewById(R.id.clExtValidUntil).setVisibility(View.GONE);

        v.findViewById(R.id.clViewBill).setVisibility(View.VISIBLE);
        v.findViewById(R.id.clViewBill).findViewById(R.id.txtViewBillValue).setOnClickListener(clickListenerViewBill);

        v.findViewById(R.id.clUnbilledAmount).setVisibility(View.VISIBLE);
        ((TextView)v.findViewById(R.id.txtUnbilledAmountValue)).setText("BD " + line.getUnbilledUsage());
        ((TextView)v.findViewById(R.id.txtUnbilledAmountValue)).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        v.findViewById(R.id.clPaymentDueDate).setVisibility(View.VISIBLE);
        ((TextView)v.findViewById(R.id.txtPaymentDueDateValue)).setText(line.getBillDueDate());

        v.findViewById(R.id.clMobilePlan).setVisibility(View.VISIBLE);
        TextView txtMobilePlanValue = ((TextView)v.findViewById(R.id.txtMobilePlanValue));
        txtMobilePlanValue.setText(line.getServiceTypeLocalized());
        txtMobilePlanValue.setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        v.findViewById(R.id.clCreditLimit).setVisibility(View.VISIBLE);
        ((TextView)v.findViewById(R.id.txtCreditLimitValue)).setText(line.getCreditLimit());

        v.findViewById(R.id.clRoamingCreditLimit).setVisibility(View.GONE);

        v.findViewById(R.id.clBillIssueDate).setVisibility(View.VISIBLE);
        ((TextView)v.findViewById(R.id.txtBillIssueDateValue)).setText(line.getBillDate());

        if (homeResult.line.getServiceType().equals(StcLine.ServiceTypeEnum.POSTPAIDBB)) {
            v.findViewById(R.id.clRoamingPayg).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.clRoamingPayg).setVisibility(View.VISIBLE);
            (v.findViewById(R.id.txtRoamingPaygValue)).setOnClickListener(clickListenerViewRoamingPayg);
        }

        ((Button)v.findViewById(R.id.btnPayAllLines)).setText(R.string.accountsummary_ext_payallpostpaidlines);
        v.findViewById(R.id.btnPayAllLines).setOnClickListener(clickListenerPayAllPostpaidLines);

        v.findViewById(R.id.txtRoamingCreditLimitEdit).setOnClickListener(clickListenerRoamingCreditLimit);
    }

    private void loadPostpaidBenefits(boolean isRefresh, StcLine stcLine) {

        benefitsCallKey = new Date().getTime();
        long localCallKey = benefitsCallKey;

        llContent.setVisibility(View.VISIBLE);
        if (viewNormalBenefits != null) {
            llContent.removeView(viewNormalBenefits);
        }
        if (viewRoamingBenefits != null) {
            llContent.removeView(viewRoamingBenefits);
        }

        if (!checkLayoutInflater()) return;

        viewNormalBenefits = getLayoutInflater().inflate(R.layout.acct_summary_view_postpaid_benefits, null);
        llContent.addView(viewNormalBenefits, index);
        SkeletonLayout nbSkeleton = viewNormalBenefits.findViewById(R.id.skeletonclbenefits);
        nbSkeleton.showSkeleton();
        ((SkeletonLayout) viewNormalBenefits.findViewById(R.id.skeletonllbenefits1)).showSkeleton();
        ((SkeletonLayout) viewNormalBenefits.findViewById(R.id.skeletonllbenefits2)).showSkeleton();
        viewRoamingBenefits  = getLayoutInflater().inflate(R.layout.acct_summary_view_roaming_benefits, null);
        llContent.addView(viewRoamingBenefits, index + 1);
        SkeletonLayout rbSkeleton = viewRoamingBenefits.findViewById(R.id.skeletonclroamingbenefits);
        rbSkeleton.showSkeleton();
        ((SkeletonLayout) viewRoamingBenefits.findViewById(R.id.skeletonllroamingbenefits1)).showSkeleton();
        ((SkeletonLayout) viewRoamingBenefits.findViewById(R.id.skeletonllroamingbenefits2)).showSkeleton();

        // Fetch benefits
        (new Thread(() -> {
            DataAccess dataAccess = DataAccess.getInstance();

            DataResult result = dataAccess.getAccountSummaryBenefitsNative(stcLine.getMsisdn(), isRefresh, true);
            handler.post(() -> {

                if (localCallKey != benefitsCallKey) {
                    return;
                }

                viewRoamingBenefits.findViewById(R.id.clActivateAddOns).setVisibility(View.GONE);
                viewRoamingBenefits.findViewById(R.id.clActivateAddOns).setOnClickListener(clickListenerActivateAddOns);

                nbSkeleton.showOriginal();

                if (result.failed()) {
                    ((LinearLayout)viewNormalBenefits.findViewById(R.id.llBenefits)).setVisibility(View.GONE);
                    rbSkeleton.setVisibility(View.GONE);
                    ((LinearLayout)viewRoamingBenefits.findViewById(R.id.llRoamingBenefits)).setVisibility(View.GONE);

                    View viewBenefitsError = viewNormalBenefits.findViewById(R.id.clBenefitsError);
                    viewBenefitsError.findViewById(R.id.viewActiveBenefits).setOnClickListener(clickListenerManageAddOns);
                    viewBenefitsError.setVisibility(View.VISIBLE);
                    viewBenefitsError.findViewById(R.id.viewActiveBenefits).setOnClickListener(clickListenerManageAddOns);
                    if (result.failedWithApiError()) {
                        ParseProvider.APIError apiError = (ParseProvider.APIError) result.getData();
                        String errorMessage = getSingleErrorMessage(apiError);
                        ((TextView) viewBenefitsError.findViewById(R.id.txtBenefitsError)).setText(errorMessage);
                    } else {
                        ((TextView) viewBenefitsError.findViewById(R.id.txtBenefitsError)).setText(R.string.err_generic);
                    }
                } else {
                    rbSkeleton.showOriginal();
                    ParseProvider.AccountSummaryBenefitsResult asBenefitsResult = (ParseProvider.AccountSummaryBenefitsResult) result.getData();

                    if (asBenefitsResult.benefits.size() != 0 || asBenefitsResult.roamingBenefits.size() != 0 ||
                            asBenefitsResult.internationalMinutes.size() != 0 || asBenefitsResult.internationalBonus.size() != 0) {
                        displayPostpaidBenefits(viewNormalBenefits, asBenefitsResult.benefits, asBenefitsResult.internationalMinutes, asBenefitsResult.internationalBonus);
                        displayRoamingBenefits(viewRoamingBenefits, asBenefitsResult.roamingBenefits);
                    } else {
                        viewNormalBenefits.findViewById(R.id.llBenefits).setVisibility(View.GONE);
                        ((TextView) viewNormalBenefits.findViewById(R.id.txtBenefits)).setText(R.string.accountsummary_myaddons);
                        viewNormalBenefits.findViewById(R.id.llNoAddons).setVisibility(View.VISIBLE);

                        rbSkeleton.setVisibility(View.GONE);
                        viewRoamingBenefits.findViewById(R.id.llRoamingBenefits).setVisibility(View.GONE);

                        if (getContext() != null) {
                            Analytics.with(getContext()).track("AS - No Remaining Benefits Displayed");
                        }
                    }
                }
            });
        })).start();
    }

    /**
     * Fetches benefits for the line on a background thread; the answer is drawn by
     * revealPostpaidBenefits unless a newer benefits call has replaced this one.
     */
    private void loadPostpaidBenefitsAltered(boolean isRefresh, StcLine stcLine, int index) {

        benefitsCallKey = new Date().getTime();
        long localCallKey = benefitsCallKey;

        (new Thread(() -> {
            DataAccess dataAccess = DataAccess.getInstance();
            DataResult result = dataAccess.getAccountSummaryBenefitsNative(stcLine.getMsisdn(), isRefresh, true);
            handler.post(() -> {
                if (localCallKey != benefitsCallKey) {
                    return;
                }

                revealPostpaidBenefits(result, index);
            });
        })).start();
    }

    /**
     * Replaces the loading placeholder with the normal and roaming benefit cards, inserted right
     * after the plan or package card. Example: the package card at child 4 puts normal benefits at
     * 5 and roaming at 6. A failure shows the error block with a message from
     * getSingleErrorMessage; a success where all four lists are empty shows the my add-ons title
     * with its empty view.
     */
    private void revealPostpaidBenefits(DataResult result, int index) {
        llContent.setVisibility(View.VISIBLE);
        if (viewNormalBenefits != null) {
            llContent.removeView(viewNormalBenefits);
        }
        if (viewRoamingBenefits != null) {
            llContent.removeView(viewRoamingBenefits);
        }

        if (!checkLayoutInflater()) return;

        int mpIndex = getMyPlansViewPosition(index);
        viewNormalBenefits = getLayoutInflater().inflate(R.layout.acct_summary_view_postpaid_benefits, null);
        llContent.addView(viewNormalBenefits, mpIndex + 1);
        viewRoamingBenefits  = getLayoutInflater().inflate(R.layout.acct_summary_view_roaming_benefits, null);
        llContent.addView(viewRoamingBenefits, mpIndex + 2);

        viewRoamingBenefits.findViewById(R.id.clActivateAddOns).setVisibility(View.GONE);
        viewRoamingBenefits.findViewById(R.id.clActivateAddOns).setOnClickListener(clickListenerActivateAddOns);

        if (result.failed()) {
            ((LinearLayout)viewNormalBenefits.findViewById(R.id.llBenefits)).setVisibility(View.GONE);
            viewRoamingBenefits.findViewById(R.id.skeletonclroamingbenefits).setVisibility(View.GONE);
            ((LinearLayout)viewRoamingBenefits.findViewById(R.id.llRoamingBenefits)).setVisibility(View.GONE);

            View viewBenefitsError = viewNormalBenefits.findViewById(R.id.clBenefitsError);
            viewBenefitsError.setVisibility(View.VISIBLE);
            viewBenefitsError.findViewById(R.id.viewActiveBenefits).setOnClickListener(clickListenerManageAddOns);
            if (result.failedWithApiError()) {
                ParseProvider.APIError apiError = (ParseProvider.APIError) result.getData();
                String errorMessage = getSingleErrorMessage(apiError);
                ((TextView) viewBenefitsError.findViewById(R.id.txtBenefitsError)).setText(errorMessage);
            } else {
                ((TextView) viewBenefitsError.findViewById(R.id.txtBenefitsError)).setText(R.string.err_generic);
            }
        } else {

            ParseProvider.AccountSummaryBenefitsResult asBenefitsResult = (ParseProvider.AccountSummaryBenefitsResult) result.getData();

            if (asBenefitsResult.benefits.size() != 0 || asBenefitsResult.roamingBenefits.size() != 0 ||
                    asBenefitsResult.internationalMinutes.size() != 0 || asBenefitsResult.internationalBonus.size() != 0) {
                displayPostpaidBenefits(viewNormalBenefits, asBenefitsResult.benefits, asBenefitsResult.internationalMinutes, asBenefitsResult.internationalBonus);
                displayRoamingBenefits(viewRoamingBenefits, asBenefitsResult.roamingBenefits);
            } else {
                viewNormalBenefits.findViewById(R.id.llBenefits).setVisibility(View.GONE);
                ((TextView) viewNormalBenefits.findViewById(R.id.txtBenefits)).setText(R.string.accountsummary_myaddons);
                viewNormalBenefits.findViewById(R.id.llNoAddons).setVisibility(View.VISIBLE);

                viewRoamingBenefits.findViewById(R.id.llRoamingBenefits).setVisibility(View.GONE);

                if (getContext() != null) {
                    Analytics.with(getContext()).track("AS - No Remaining Benefits Displayed");
                }
            }
        }
    }

    /**
     * Lays benefits out two per row. A benefit tagged Plan Data Allowance gets a full-width row of
     * its own; the others fill slot 1, then slot 2 closes the row. A half-filled row is completed
     * by the international minutes group, then by the bonus group, and anything left alone becomes
     * full width. Example: allowance, B, C, D and minutes give rows allowance, B with C, D with
     * minutes. A manage add-ons row is always added last.
     */
    private void displayPostpaidBenefits(View viewNormalBenefits, ArrayList<StcLineBenefit> benefits, ArrayList<StcLineBenefit> internationalMinutes, ArrayList<StcLineBenefit> internationalBonus) {

        if (benefits.size() == 0 && internationalMinutes.size() == 0 && internationalBonus.size() == 0) {
            viewNormalBenefits.findViewById(R.id.skeletonclbenefits).setVisibility(View.GONE);
            viewNormalBenefits.findViewById(R.id.llBenefits).setVisibility(View.GONE);
            return;
        }

        LinearLayout llAddonsSelector = viewNormalBenefits.findViewById(R.id.llBenefits);
        llAddonsSelector.removeAllViews();

        //handle own benefits
        View viewSelector = null;
        Iterator<StcLineBenefit> iterator = benefits.iterator();
        while (iterator.hasNext()) {
            StcLineBenefit benefit = iterator.next();

            if (!checkLayoutInflater()) return;

            if (benefit.getTagID() != null && benefit.getTagID().equalsIgnoreCase("Plan Data Allowance")) {
                View viewMeter = getLayoutInflater().inflate(R.layout.acct_summary_item_postpaid_benefit, null);
                viewMeter.findViewById(R.id.clBenefit2).setVisibility(View.GONE);
                ((ConstraintLayout.LayoutParams) viewMeter.findViewById(R.id.clBenefit1).getLayoutParams()).matchConstraintPercentWidth = 1.0f;
                populatePostpaidBenefit1WithMeter(viewMeter, benefit);
                llAddonsSelector.addView(viewMeter);
            } else {
                if (viewSelector == null) {
                    viewSelector = getLayoutInflater().inflate(R.layout.acct_summary_item_postpaid_benefit, null);
                    populatePostpaidBenefit1WithMeter(viewSelector, benefit);
                    continue;
                }
                populatePostpaidBenefit2WithMeter(viewSelector, benefit);
                llAddonsSelector.addView(viewSelector);
                viewSelector = null;
            }
        }

        if (internationalMinutes.size() > 0) {
            if (viewSelector != null) {
                populatePostpaidBenefit2WithInternational(viewSelector, internationalMinutes);
                llAddonsSelector.addView(viewSelector);
                viewSelector = null;
            } else {
                viewSelector = getLayoutInflater().inflate(R.layout.acct_summary_item_postpaid_benefit, null);
                populatePostpaidBenefit1WithInternational(viewSelector, internationalMinutes);
                viewSelector.findViewById(R.id.clBenefit2).setVisibility(View.GONE);
                ((ConstraintLayout.LayoutParams)viewSelector.findViewById(R.id.clBenefit1).getLayoutParams()).matchConstraintPercentWidth = 1.0f;
                llAddonsSelector.addView(viewSelector);
                viewSelector = null;
            }
        }

        if (internationalBonus.size() > 0) {
            if (viewSelector != null) {
                populatePostpaidBenefit2WithInternational(viewSelector, internationalBonus);
                llAddonsSelector.addView(viewSelector);
                viewSelector = null;
            } else {
                viewSelector = getLayoutInflater().inflate(R.layout.acct_summary_item_postpaid_benefit, null);
                populatePostpaidBenefit1WithInternational(viewSelector, internationalBonus);
                viewSelector.findViewById(R.id.clBenefit2).setVisibility(View.GONE);
            }
        }

        if (viewSelector != null) {
            viewSelector.findViewById(R.id.clBenefit2).setVisibility(View.GONE);
            ((ConstraintLayout.LayoutParams)viewSelector.findViewById(R.id.clBenefit1).getLayoutParams()).matchConstraintPercentWidth = 1.0f;
            llAddonsSelector.addView(viewSelector);
        }

        if (checkLayoutInflater()) {
            View viewEx = getLayoutInflater().inflate(R.layout.addons_view_benefits_expand, null);
            viewEx.findViewById(R.id.clAddonsActiveExpand).setOnClickListener(clickListenerManageAddOns);
            llAddonsSelector.addView(viewEx);
        }
    }

    /**
     * Fills slot 1 with text and a usage meter. The meter share is value over original when the
     * original is positive, else full. Example: value 3 of 10 fills 0.3 and leaves 0.7 empty. For
     * limited benefits the rest text is a slash and the original when there is no unit, otherwise
     * the out-of format with the unit.
     */
    private void populatePostpaidBenefit1WithMeter(View viewSelector, StcLineBenefit benefit) {
        if (getContext() == null) return;

        // Always show text
        viewSelector.findViewById(R.id.ivSelector1).setVisibility(View.GONE);
        viewSelector.findViewById(R.id.txtRemaining1).setVisibility(View.GONE);
        ((TextView)viewSelector.findViewById(R.id.txtTitle1)).setText(benefit.getDisplayName());
        ((TextView)viewSelector.findViewById(R.id.txtRest1)).setGravity(Environment.isRTL(getContext()) ? Gravity.START : Gravity.END);
        if (benefit.isUnlimited()) {
            ((TextView) viewSelector.findViewById(R.id.txtSubTitle1)).setText(R.string.accountsummary_mybenefits_unlimited);
            ((TextView) viewSelector.findViewById(R.id.txtRest1)).setVisibility(View.GONE);
        } else {
            // In slot 1 MB, GB and TB use the gigs format; other units show the bare value.
            if (benefit.getUnitType().equalsIgnoreCase("MB") || benefit.getUnitType().equalsIgnoreCase("GB") || benefit.getUnitType().equalsIgnoreCase("TB")) {
                ((TextView) viewSelector.findViewById(R.id.txtSubTitle1)).setText(String.format(getString(R.string.accountsummary_mybenefits_gigs), benefit.getValueStr(), benefit.getUnitType()));
            } else {
                ((TextView) viewSelector.findViewById(R.id.txtSubTitle1)).setText(benefit.getValueStr());
            }
            ((TextView) viewSelector.findViewById(R.id.txtRest1)).setVisibility(View.VISIBLE);
            if (benefit.getOriginalValueStr() != null && benefit.getOriginalValueStr().trim().length() != 0) {
                if (benefit.getUnitType().length() == 0) {
                    ((TextView) viewSelector.findViewById(R.id.txtRest1)).setGravity(Environment.isRTL(getContext()) ? Gravity.LEFT : Gravity.RIGHT);
                    ((TextView) viewSelector.findViewById(R.id.txtRest1)).setText("/ " + benefit.getOriginalValueStr());
                } else {
                    ((TextView) viewSelector.findViewById(R.id.txtRest1)).setText(String.format(getString(R.string.accountsummary_mybenefits_outof), benefit.getOriginalValueStr(), benefit.getUnitType()).trim());
                }
            } else {
                ((TextView) viewSelector.findViewById(R.id.txtRest1)).setText("");
            }
        }

        // Always show meter
        viewSelector.findViewById(R.id.clMeter1).setVisibility(View.VISIBLE);
        float fillAmount;
        if (benefit.getOriginalValue() > 0) {
            fillAmount = (float) ((1.0d * benefit.getValue()) / (1.0d * benefit.getOriginalValue()));
        } else {
            fillAmount = 1.0f;
        }
        ((ConstraintLayout.LayoutParams) viewSelector.findViewById(R.id.clMeter1).findViewById(R.id.llFilled1).getLayoutParams()).matchConstraintPercentWidth = fillAmount;
        ((ConstraintLayout.LayoutParams) viewSelector.findViewById(R.id.clMeter1).findViewById(R.id.llEmpty1).getLayoutParams()).matchConstraintPercentWidth = 1.0f - fillAmount;

    }

    /**
     * Same as slot 1 but for slot 2, except that only GB and TB use the gigs format here, so MB
     * shows the bare value.
     */
    private void populatePostpaidBenefit2WithMeter(View viewSelector, StcLineBenefit benefit) {
        if (getContext() == null) return;

        // Always show text
        viewSelector.findViewById(R.id.ivSelector2).setVisibility(View.GONE);
        viewSelector.findViewById(R.id.txtRemaining2).setVisibility(View.GONE);
        ((TextView) viewSelector.findViewById(R.id.txtTitle2)).setText(benefit.getDisplayName());
        ((TextView) viewSelector.findViewById(R.id.txtRest2)).setGravity(Environment.isRTL(getContext()) ? Gravity.START : Gravity.END);
        if (benefit.isUnlimited()) {
            ((TextView) viewSelector.findViewById(R.id.txtSubTitle2)).setText(R.string.accountsummary_mybenefits_unlimited);
            ((TextView) viewSelector.findViewById(R.id.txtRest2)).setVisibility(View.GONE);
        } else {
            if (benefit.getUnitType().equalsIgnoreCase("GB") || benefit.getUnitType().equalsIgnoreCase("TB")) {
                ((TextView) viewSelector.findViewById(R.id.txtSubTitle2)).setText(String.format(getString(R.string.accountsummary_mybenefits_gigs), benefit.getValueStr(), benefit.getUnitType()));
            } else {
                ((TextView) viewSelector.findViewById(R.id.txtSubTitle2)).setText(String.valueOf(benefit.getValueStr()));
            }
            ((TextView) viewSelector.findViewById(R.id.txtRest2)).setVisibility(View.VISIBLE);
            if (benefit.getOriginalValueStr() != null && benefit.getOriginalValueStr().trim().length() != 0) {
                if (benefit.getUnitType().length() == 0) {
                    ((TextView) viewSelector.findViewById(R.id.txtRest2)).setGravity(Environment.isRTL(getContext()) ? Gravity.LEFT : Gravity.RIGHT);
                    ((TextView) viewSelector.findViewById(R.id.txtRest2)).setText("/ " + benefit.getOriginalValueStr());
                } else {
                    ((TextView) viewSelector.findViewById(R.id.txtRest2)).setText(String.format(getString(R.string.accountsummary_mybenefits_outof), benefit.getOriginalValueStr(), benefit.getUnitType()).trim());
                }
            } else {
                ((TextView) viewSelector.findViewById(R.id.txtRest2)).setText("");
            }
        }

        // Always show meter
        viewSelector.findViewById(R.id.clMeter2).setVisibility(View.VISIBLE);
        float fillAmount;
        if (benefit.getOriginalValue() > 0) {
            fillAmount = (float) ((1.0d * benefit.getValue()) / (1.0d * benefit.getOriginalValue()));
        } else {
            fillAmount = 1.0f;
        }
        ((ConstraintLayout.LayoutParams) viewSelector.findViewById(R.id.clMeter2).findViewById(R.id.llFilled2).getLayoutParams()).matchConstraintPercentWidth = fillAmount;
        ((ConstraintLayout.LayoutParams) viewSelector.findViewById(R.id.clMeter2).findViewById(R.id.llEmpty2).getLayoutParams()).matchConstraintPercentWidth = 1.0f - fillAmount;

    }

    /**
     * Fills slot 1 with a grouped international benefit shown by its first item, without a meter.
     * Values from 2 to 10 inclusive use the mins_var string, others the mins string; for example 5
     * uses mins_var and 1 or 11 use mins. The group list is tagged on the subtitle so a tap opens
     * the per-country sheet.
     */
    private void populatePostpaidBenefit1WithInternational(View viewSelector, ArrayList<StcLineBenefit> items) {

        // Always show text
        viewSelector.findViewById(R.id.ivSelector1).setVisibility(View.VISIBLE);
        viewSelector.findViewById(R.id.txtRemaining1).setVisibility(View.VISIBLE);
        viewSelector.findViewById(R.id.clMeter1).setVisibility(View.GONE);
        viewSelector.findViewById(R.id.txtRest1).setVisibility(View.GONE);

        ((TextView)viewSelector.findViewById(R.id.txtTitle1)).setText(items.get(0).getDisplayName());
        String valueText;
        if (items.get(0).getValue() >= 2 && items.get(0).getValue() <= 10) {
            valueText = String.format(getString(R.string.accountsummary_mybenefits_mins_var), items.get(0).getValueStr());
        } else {
            valueText = String.format(getString(R.string.accountsummary_mybenefits_mins), items.get(0).getValueStr());
        }
        ((TextView)viewSelector.findViewById(R.id.txtRemaining1)).setText(valueText);
        ((TextView)viewSelector.findViewById(R.id.txtSubTitle1)).setText(items.get(0).getApiDisplayName());

        viewSelector.findViewById(R.id.clSubtitle1).setTag(items);
        viewSelector.findViewById(R.id.clSubtitle1).setBackgroundResource(R.drawable.ripple_item);
        viewSelector.findViewById(R.id.clSubtitle1).setOnClickListener(clickListenerGroupedPostpaidBenefits);
    }

    /**
     * Slot 2 version of the grouped international benefit, with the same 2 to 10 wording rule and
     * tag.
     */
    private void populatePostpaidBenefit2WithInternational(View viewSelector, ArrayList<StcLineBenefit> items) {

        // Always show text
        viewSelector.findViewById(R.id.ivSelector2).setVisibility(View.VISIBLE);
        viewSelector.findViewById(R.id.txtRemaining2).setVisibility(View.VISIBLE);
        viewSelector.findViewById(R.id.clMeter2).setVisibility(View.GONE);
        viewSelector.findViewById(R.id.txtRest2).setVisibility(View.GONE);

        ((TextView)viewSelector.findViewById(R.id.txtTitle2)).setText(items.get(0).getDisplayName());
        String valueText;
        if (items.get(0).getValue() >= 2 && items.get(0).getValue() <= 10) {
            valueText = String.format(getString(R.string.accountsummary_mybenefits_mins_var), items.get(0).getValueStr());
        } else {
            valueText = String.format(getString(R.string.accountsummary_mybenefits_mins), items.get(0).getValueStr());
        }
        ((TextView)viewSelector.findViewById(R.id.txtRemaining2)).setText(valueText);
        ((TextView)viewSelector.findViewById(R.id.txtSubTitle2)).setText(items.get(0).getApiDisplayName());

        viewSelector.findViewById(R.id.clSubtitle2).setTag(items);
        viewSelector.findViewById(R.id.clSubtitle2).setBackgroundResource(R.drawable.ripple_item);
        viewSelector.findViewById(R.id.clSubtitle2).setOnClickListener(clickListenerGroupedPostpaidBenefits);
    }

    /**
     * Prepaid voice header: the title shows the balance followed by BHD and the button opens the
     * recharge sheet. Only status, valid-until and roaming pay-as-you-go rows stay in the bill
     * panel; postpaid rows are hidden, and pay-all-lines targets prepaid lines.
     */
    private void displayPrepaidVoiceHeader(final StcLine line) {
        txtMyBalance.setText(R.string.accountsummary_mybalance);

        llButtonsCta.setVisibility(View.VISIBLE);
        btnLineStatus.setText(R.string.accountsummary_linestatus_recharge);
        btnLineStatus.setOnClickListener(clickListenerLineRecharge);

        txtLineSubtitle.setText(String.format(getString(R.string.accountsummary_linestatus_validuntil), line.getExpiryDateValue()));

        txtLineTitle.setText(line.getBalanceNum()+" BHD");

        if (llLineInfo.getVisibility()==View.VISIBLE) {
            ivLineExpandArrowDown.setVisibility(View.VISIBLE);
            txtViewLineDetails.setVisibility(View.VISIBLE);
            llSeperatorLineExpand.setVisibility(View.VISIBLE);
            ivLineExpandArrowDown.setOnClickListener(clickListenerLineStatusExpand);
        }

        v.findViewById(R.id.clExtLineStatus).setVisibility(View.VISIBLE);
        ((TextView)v.findViewById(R.id.txtExtLineStatusValue)).setText(line.getLineStatus());

        v.findViewById(R.id.clExtValidUntil).setVisibility(View.VISIBLE);
        ((TextView)v.findViewById(R.id.txtExtValidUntilValue)).setText(line.getExpiryDateValue());

        v.findViewById(R.id.clViewBill).setVisibility(View.GONE);
        v.findViewById(R.id.clViewBill).findViewById(R.id.txtViewBillValue).setOnClickListener(null);

        v.findViewById(R.id.clUnbilledAmount).setVisibility(View.GONE);
        v.findViewById(R.id.clPaymentDueDate).setVisibility(View.GONE);

        v.findViewById(R.id.clMobilePlan).setVisibility(View.GONE);

        v.findViewById(R.id.clCreditLimit).setVisibility(View.GONE);

        v.findViewById(R.id.clRoamingCreditLimit).setVisibility(View.GONE);

        v.findViewById(R.id.clRoamingPayg).setVisibility(View.VISIBLE);
        v.findViewById(R.id.clRoamingPayg).setOnClickListener(clickListenerViewRoamingPayg);

        v.findViewById(R.id.clBillIssueDate).setVisibility(View.GONE);

        ((Button)v.findViewById(R.id.btnPayAllLines)).setText(R.string.accountsummary_ext_payallprepaidlines);
        v.findViewById(R.id.btnPayAllLines).setOnClickListener(clickListenerPayAllPrepaidLines);
    }
    private void loadPrepaidBenefits(final boolean refresh, final StcLine line) {
        final long currentCallKey = (new Date()).getTime();
        benefitsCallKey = currentCallKey;

        //removing old views
        llContent.setVisibility(View.VISIBLE);
        if (viewNormalBenefits!=null) {
            llContent.removeView(viewNormalBenefits);
        }
        if (!checkLayoutInflater()) return;
        viewNormalBenefits = getLayoutInflater().inflate(R.layout.acct_summary_view_prepaid_voice_benefits, null);
        llContent.addView(viewNormalBenefits, index);

        final SkeletonLayout benefitsSkeleton = viewNormalBenefits.findViewById(R.id.skeletonclbenefits);
        benefitsSkeleton.showSkeleton();

        SkeletonLayout skeletonllbenfits1 = viewNormalBenefits.findViewById(R.id.skeletonllbenefits1);
        skeletonllbenfits1.showSkeleton();

        SkeletonLayout skeletonllbenfits2 = viewNormalBenefits.findViewById(R.id.skeletonllbenefits2);
        skeletonllbenfits2.showSkeleton();

        viewRoamingBenefits = getLayoutInflater().inflate(R.layout.acct_summary_view_roaming_benefits, null);
        llContent.addView(viewRoamingBenefits, index +1 );

        final SkeletonLayout roamingBenefitsSkeleton = viewRoamingBenefits.findViewById(R.id.skeletonclroamingbenefits);
        roamingBenefitsSkeleton.showSkeleton();

        SkeletonLayout skeletonllroamingbenfits1 = viewRoamingBenefits.findViewById(R.id.skeletonllroamingbenefits1);
        skeletonllroamingbenfits1.showSkeleton();

        SkeletonLayout skeletonllroamingbenfits2 = viewRoamingBenefits.findViewById(R.id.skeletonllroamingbenefits2);
        skeletonllroamingbenfits2.showSkeleton();

        (new Thread(() -> {
            final DataResult dataResult = DataAccess.getInstance().getAccountSummaryBenefitsNative(line.getMsisdn(), refresh, true);

            handler.post(() -> {
                if (currentCallKey !=benefitsCallKey) return;

                viewRoamingBenefits.findViewById(R.id.clActivateAddOns).setVisibility(View.GONE);
                viewRoamingBenefits.findViewById(R.id.clActivateAddOns).setOnClickListener(clickListenerActivateAddOns);

                benefitsSkeleton.showOriginal();

                if (dataResult.failed()) {
                    ((LinearLayout)viewNormalBenefits.findViewById(R.id.llBenefits)).setVisibility(View.GONE);
                    roamingBenefitsSkeleton.setVisibility(View.GONE);
                    ((LinearLayout)viewRoamingBenefits.findViewById(R.id.llRoamingBenefits)).setVisibility(View.GONE);

                    View viewPrepaidBenefitsError = viewNormalBenefits.findViewById(R.id.clBenefitsError);
                    viewPrepaidBenefitsError.setVisibility(View.VISIBLE);
                    viewPrepaidBenefitsError.findViewById(R.id.viewActiveBenefits).setOnClickListener(clickListenerManageAddOns);

                    if (dataResult.failedWithApiError()) {
                        final String errorMsg = getSingleErrorMessage((ParseProvider.APIError) dataResult.getData());
                        ((TextView)viewPrepaidBenefitsError.findViewById(R.id.txtBenefitsError)).setText(errorMsg);
                    }
                    else {
                        ((TextView)viewPrepaidBenefitsError.findViewById(R.id.txtBenefitsError)).setText(R.string.err_generic);
                    }
                } else {
                    roamingBenefitsSkeleton.showOriginal();

                    ParseProvider.AccountSummaryBenefitsResult data = (ParseProvider.AccountSummaryBenefitsResult) dataResult.getData();

                    if (data.benefits.size() != 0 || data.roamingBenefits.size()!=0 || data.internationalBonus.size()!=0 || data.internationalMinutes.size()!=0) {
                        displayPrepaidBenefits(viewNormalBenefits, data.benefits, data.internationalBonus, data.internationalMinutes);
                        displayRoamingBenefits(viewRoamingBenefits, data.roamingBenefits);
                    } else {
                        viewNormalBenefits.findViewById(R.id.llBenefits).setVisibility(View.GONE);
                        ((TextView) viewNormalBenefits.findViewById(R.id.txtBenefits)).setText(R.string.accountsummary_myaddons);
                        viewNormalBenefits.findViewById(R.id.llNoAddons).setVisibility(View.VISIBLE);
                        roamingBenefitsSkeleton.setVisibility(View.GONE);
                        viewRoamingBenefits.findViewById(R.id.llRoamingBenefits).setVisibility(View.GONE);

                        if (getContext()!=null) Analytics.with(getContext()).track("AS - No Remaining Benefits Displayed");
                    }
                }

            });
        })).start();
    }

    /**
     * Fetches prepaid benefits on a background thread and hands the answer to
     * revealPrepaidBenefits unless a newer benefits call has replaced this one.
     */
    private void loadPrepaidBenefitsAltered(final boolean refresh, final StcLine line, final int index) {
        final long currentCallKey = (new Date()).getTime();
        benefitsCallKey = currentCallKey;

        (new Thread(() -> {
            final DataResult dataResult = DataAccess.getInstance().getAccountSummaryBenefitsNative(line.getMsisdn(), refresh, true);
            handler.post(() -> {
                if (currentCallKey!=benefitsCallKey) return;
                revealPrepaidBenefits(dataResult, index);
            });
        } )).start();
    }

    /**
     * Replaces the loading placeholder with prepaid and roaming benefit cards right after the plan
     * or package card. A failure shows the prepaid error block with a link to buy data and minutes
     * add-ons; an API error shows its title and body where each is non-null, and with both null
     * only the generic description shows. A success with all lists empty shows the empty add-ons
     * view.
     */
    private void revealPrepaidBenefits(DataResult dataResult, int index) {
        //removing old views
        llContent.setVisibility(View.VISIBLE);
        if (viewNormalBenefits!=null) {
            llContent.removeView(viewNormalBenefits);
        }
        if (viewRoamingBenefits!=null) {
            llContent.removeView(viewRoamingBenefits);
        }

        if (!checkLayoutInflater()) return;

        int position = getMyPlansViewPosition(index);

        viewNormalBenefits = getLayoutInflater().inflate(R.layout.acct_summary_view_prepaid_voice_benefits, null);
        llContent.addView(viewNormalBenefits, position + 1);

        viewRoamingBenefits = getLayoutInflater().inflate(R.layout.acct_summary_view_roaming_benefits, null);
        llContent.addView(viewRoamingBenefits, position + 2);

        viewRoamingBenefits.findViewById(R.id.clActivateAddOns).setVisibility(View.GONE);
        viewRoamingBenefits.findViewById(R.id.clActivateAddOns).setOnClickListener(clickListenerActivateAddOns);

        if (dataResult.failed()) {
            ((LinearLayout) viewNormalBenefits.findViewById(R.id.llBenefits)).setVisibility(View.GONE);
            ((LinearLayout) viewRoamingBenefits.findViewById(R.id.llRoamingBenefits)).setVisibility(View.GONE);

            View skeletonclroamingbenefits = viewRoamingBenefits.findViewById(R.id.skeletonclroamingbenefits);
            skeletonclroamingbenefits.setVisibility(View.GONE);

            View viewPrepaidBenefitsError = viewNormalBenefits.findViewById(R.id.viewPrepaidBenefitsError);
            viewPrepaidBenefitsError.findViewById(R.id.clBuyAddons).setOnClickListener(clickListenerOpenDataAndMinutesAddons);
            viewPrepaidBenefitsError.setVisibility(View.VISIBLE);

            if (dataResult.failedWithApiError()) {
                String errorMsg = ((ParseProvider.APIError) dataResult.getData()).errorBody;
                String errorTitle = ((ParseProvider.APIError) dataResult.getData()).errorTitle;

                if (errorMsg == null && errorTitle == null) {
                    viewPrepaidBenefitsError.findViewById(R.id.txtPrepaidBenefitsError).setVisibility(View.GONE);
                    ((TextView) viewPrepaidBenefitsError.findViewById(R.id.txtPrepaidBenefitsErrorDesc)).setText(R.string.err_generic);
                } else {
                    ((TextView) viewPrepaidBenefitsError.findViewById(R.id.txtPrepaidBenefitsError)).setText(errorTitle);
                    viewPrepaidBenefitsError.findViewById(R.id.txtPrepaidBenefitsError).setVisibility(errorTitle == null ? View.GONE : View.VISIBLE);

                    ((TextView) viewPrepaidBenefitsError.findViewById(R.id.txtPrepaidBenefitsErrorDesc)).setText(errorMsg);
                    viewPrepaidBenefitsError.findViewById(R.id.txtPrepaidBenefitsErrorDesc).setVisibility(errorMsg == null ? View.GONE : View.VISIBLE);
                }
            } else {
                viewPrepaidBenefitsError.findViewById(R.id.txtPrepaidBenefitsError).setVisibility(View.GONE);
                ((TextView) viewPrepaidBenefitsError.findViewById(R.id.txtPrepaidBenefitsErrorDesc)).setText(R.string.err_generic);
            }
        } else {
            ParseProvider.AccountSummaryBenefitsResult data = (ParseProvider.AccountSummaryBenefitsResult) dataResult.getData();
            if (!data.benefits.isEmpty() || !data.roamingBenefits.isEmpty() || !data.internationalBonus.isEmpty() || !data.internationalMinutes.isEmpty()) {
                displayPrepaidBenefits(viewNormalBenefits, data.benefits, data.internationalBonus, data.internationalMinutes);
                displayRoamingBenefits(viewRoamingBenefits, data.roamingBenefits);
            } else {
                viewNormalBenefits.findViewById(R.id.llBenefits).setVisibility(View.GONE);
                ((TextView) viewNormalBenefits.findViewById(R.id.txtBenefits)).setText(R.string.accountsummary_myaddons);
                viewNormalBenefits.findViewById(R.id.llNoAddons).setVisibility(View.VISIBLE);
                viewRoamingBenefits.findViewById(R.id.llRoamingBenefits).setVisibility(View.GONE);

                if (getContext()!=null) Analytics.with(getContext()).track("AS - No Remaining Benefits Displayed");
            }
        }
    }

    /**
     * One row per normal benefit, then one grouped row for the bonus list and one for the minutes
     * list when non-empty, then a row whose link opens my package. Callers pass bonus before
     * minutes, matching this parameter order.
     */
    private void displayPrepaidBenefits(View viewNormalBenefits,
                                        ArrayList<StcLineBenefit> normalBenefits, ArrayList<StcLineBenefit> internationalBonus, ArrayList<StcLineBenefit> internationalMinutes) {
        if (normalBenefits.size() == 0 && internationalBonus.size()==0 && internationalMinutes.size()==0) {
            viewNormalBenefits.findViewById(R.id.skeletonclbenefits).setVisibility(View.GONE);
            viewNormalBenefits.findViewById(R.id.llBenefits).setVisibility(View.GONE);
            return;
        }

        final LinearLayout llBenefits = viewNormalBenefits.findViewById(R.id.llBenefits);
        llBenefits.removeAllViews();

        for (StcLineBenefit benefit : normalBenefits) {
            if (!checkLayoutInflater()) return;
            View viewBenefit = getLayoutInflater().inflate(R.layout.acct_summary_item_prepaid_voice_benefit, null);
            populatePrepaidBenefit(viewBenefit, benefit);
            llBenefits.addView(viewBenefit);
        }

        if (checkLayoutInflater()) {
            if (internationalBonus.size()>0) {
                View viewBonus = getPrepaidInternationalBenefitView(internationalBonus);
                llBenefits.addView(viewBonus);
            }

            if (internationalMinutes.size()>0) {
                View viewMin = getPrepaidInternationalBenefitView(internationalMinutes);
                llBenefits.addView(viewMin);
            }

            View viewManualPrepaidBenefit = getLayoutInflater().inflate(R.layout.addons_view_benefits_expand, null);
            ((TextView) viewManualPrepaidBenefit.findViewById(R.id.txtViewAllActiveAddons)).setText(R.string.my_package_manage);
            viewManualPrepaidBenefit.findViewById(R.id.clAddonsActiveExpand).setOnClickListener(clickListenerMyPackage);

            llBenefits.addView(viewManualPrepaidBenefit);
        }
    }

    /**
     * Builds a grouped international row from the first item of the list, with the same 2 to 10
     * minute wording rule as the postpaid slots and a country line from its API name. The row is
     * tagged with the whole list so a tap opens the bonus sheet.
     */
    private View getPrepaidInternationalBenefitView(ArrayList<StcLineBenefit> internationalBonus) {
        View viewInternationalBenefit = getLayoutInflater().inflate(R.layout.acct_summary_item_prepaid_voice_benefit, null);
        populatePrepaidBenefit(viewInternationalBenefit, internationalBonus.get(0));
        String valuStr;
        if (internationalBonus.get(0).getValue()>=2 && internationalBonus.get(0).getValue()<=10) {
            valuStr = String.format(getString(R.string.accountsummary_mybenefits_mins_var), internationalBonus.get(0).getValueStr());
        }
        else {
            valuStr = String.format(getString(R.string.accountsummary_mybenefits_mins), internationalBonus.get(0).getValueStr());
        }
        ((TextView) viewInternationalBenefit.findViewById(R.id.txtSubTitle)).setText(valuStr);

        viewInternationalBenefit.findViewById(R.id.txtSubSubTitle).setVisibility(View.VISIBLE);
        viewInternationalBenefit.findViewById(R.id.ivSelector).setVisibility(View.VISIBLE);

        ((TextView) viewInternationalBenefit.findViewById(R.id.txtSubSubTitle))
                .setText(String.format(getString(R.string.accountsummary_mybenefits_for_country), internationalBonus.get(0).getApiDisplayName()));

        viewInternationalBenefit.setTag(internationalBonus);
        viewInternationalBenefit.setBackgroundResource(R.drawable.ripple_item);
        viewInternationalBenefit.setOnClickListener(clickListenerGroupedPrepaidVoiceBenefits);

        return viewInternationalBenefit;
    }

    /**
     * Shows the icon glyph, the name and a value line: the unlimited text, the gigs format for MB,
     * GB and TB, or the value and unit trimmed.
     */
    private void populatePrepaidBenefit(View viewBenefit, StcLineBenefit benefit) {
        if (getContext() == null) return;
        ((TextView) viewBenefit.findViewById(R.id.txtIcon)).setVisibility(View.VISIBLE);
        ((TextView) viewBenefit.findViewById(R.id.txtIcon)).setText(StringEscapeUtils.unescapeJava(benefit.getIcon().replace("\\", "\\u")));
        ((TextView) viewBenefit.findViewById(R.id.txtTitle)).setText(benefit.getDisplayName());
        ((TextView) viewBenefit.findViewById(R.id.txtTitle)).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        viewBenefit.findViewById(R.id.txtSubTitle).setVisibility(View.VISIBLE);
        viewBenefit.findViewById(R.id.llSubSubSpace).setVisibility(View.INVISIBLE);

        if (benefit.isUnlimited()) {
            ((TextView) viewBenefit.findViewById(R.id.txtSubTitle)).setText(R.string.accountsummary_mybenefits_unlimited);
        }
        else if (benefit.getUnitType().equalsIgnoreCase("MB") || benefit.getUnitType().equalsIgnoreCase("GB") || benefit.getUnitType().equalsIgnoreCase("TB")) {
            final String benefitValue;
            benefitValue = String.format(getString(R.string.accountsummary_mybenefits_gigs), benefit.getValueStr(), benefit.getUnitType());
            ((TextView) viewBenefit.findViewById(R.id.txtSubTitle)).setText(benefitValue);
        }
        else {
            ((TextView) viewBenefit.findViewById(R.id.txtSubTitle)).setText((benefit.getValueStr() + " " + benefit.getUnitType()).trim());
        }
    }

    /**
     * Prepaid broadband header: remaining data as title, recharge button, and no expand panel or
     * arrow.
     */
    private void displayPrepaidBBHeader(StcLine line) {
        txtMyBalance.setText(R.string.accountsummary_myremainingdata);

        llButtonsCta.setVisibility(View.VISIBLE);
        btnLineStatus.setText(R.string.accountsummary_linestatus_recharge);
        btnLineStatus.setOnClickListener(clickListenerLineRecharge);

        txtLineTitle.setText(line.getBalanceValue());
        txtLineSubtitle.setText(String.format(getString(R.string.accountsummary_linestatus_validuntil), line.getExpiryDateValue()));

        ivLineExpandArrowDown.setVisibility(View.GONE);
        txtViewLineDetails.setVisibility(View.GONE);
        llSeperatorLineExpand.setVisibility(View.GONE);
        ivLineExpandArrow.setOnClickListener(null);
        clExpand.setVisibility(View.GONE);
    }

    /**
     * Offers two paths: buying or renewing an add-on opens my package, recharging opens the card
     * recharge flow for the current line.
     */
    public void showSheetRecharge() {
        if (getContext() == null) return;

        new SheetAccSumPrepaidRecharge(getContext()).display(new SheetAccSumPrepaidRecharge.ISheetPrepaidRecharge() {
            @Override
            public void onBuyRenewAddon() {
                myPackageClick();
            }

            @Override
            public void onRecharge() {
                debitCreditClick();
            }
        });
    }

    /**
     * Lists every line from homeResult with radio-style marks and starts with the current line
     * chosen. Picking a line moves the mark, stores it on the confirm button and collapses the
     * bill panel if open. Confirm waits 300 ms before switching and closing. Does nothing while
     * homeResult is null.
     */
    private void showSheetSelectLines() {
        if (getContext() == null || homeResult == null) return;

        final BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        dialog.setContentView(R.layout.sheet_addons_select_lines);

        final LinearLayout llLines = dialog.findViewById(R.id.llLines);
        final ArrayList<View> lineViews = new ArrayList<>();

        View.OnClickListener clickListenerLine = view -> {
            for (View lineView : lineViews) {
                ((ImageView) lineView.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_off);
            }
            ((ImageView) view.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_on);
            dialog.findViewById(R.id.btnConfirm).setTag(view.getTag());

            if (svPostpaidBill.getVisibility() == View.VISIBLE) {
                lineStatusExpandClick();
            }
        };

        dialog.findViewById(R.id.btnConfirm).setTag(homeResult.line);

        for (StcLine line : homeResult.lines) {
            if (!checkLayoutInflater() || getContext() == null) return;

            View viewLine = getLayoutInflater().inflate(R.layout.acct_summary_item_line, null);
            // Lines are inserted before the layout's last child, so they stay above it.
            llLines.addView(viewLine, llLines.getChildCount() - 1);
            lineViews.add(viewLine);

            viewLine.findViewById(R.id.llLineInfo).setTag(line);
            viewLine.findViewById(R.id.llLineInfo).setOnClickListener(clickListenerLine);

            ((ImageView) viewLine.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_off);
            if (line.getMsisdn().equalsIgnoreCase(homeResult.line.getMsisdn())) {
                ((ImageView) viewLine.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_on);
            }

            ((TextView) viewLine.findViewById(R.id.txtTitleLine)).setText(line.getNickname() != null && line.getNickname().trim().length() > 0 ? line.getNickname() : line.getMsisdnStripped());

            TextView txtSubitleLine = viewLine.findViewById(R.id.txtSubitleLine);
            txtSubitleLine.setText(line.getServicePlan());
            txtSubitleLine.setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

            viewLine.findViewById(R.id.txtTitleLine).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        // invisible trailing item used as spacing at the end of the list
        View viewSpace = getLayoutInflater().inflate(R.layout.acct_summary_item_line, null);
        // An invisible copy of a line row adds space after the list.
        viewSpace.findViewById(R.id.llLineInfo).setVisibility(View.INVISIBLE);
        llLines.addView(viewSpace);

        dialog.findViewById(R.id.btnConfirm).setOnClickListener(view -> handler.postDelayed(() -> {
            lineConfirmClick((StcLine) view.getTag());
            dialog.dismiss();
        }, 300L));

        // The peek height equals the screen height so the sheet opens fully.
        dialog.getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        dialog.show();
    }

    /**
     * Shows the bonus list with a search box that filters case-insensitively on each item's API
     * display name, and an empty query shows all. The sheet is forced full height when shown.
     */
    private void showSheetInternationalBonus(final ArrayList<StcLineBenefit> list) {
        if (getContext() == null)
            return;


        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext());
        bottomSheetDialog.setContentView(R.layout.acct_summary_sheet_minutes);

        final TextView txtHeader = bottomSheetDialog.findViewById(R.id.txtHeader);
        txtHeader.setText(R.string.accountsummary_international_bonus);
        final LinearLayout llMinutes = bottomSheetDialog.findViewById(R.id.llMinutes);
        if (llMinutes != null){
            llMinutes.removeAllViews();
        }

        final ArrayList<StcLineBenefit> listAll = new ArrayList<>();
        listAll.addAll(list);
        fillCountriesMinutes(txtHeader, llMinutes, listAll);


        ((EditText) bottomSheetDialog.findViewById(R.id.edtSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString().toLowerCase();
                ArrayList<StcLineBenefit> listCurr = new ArrayList<>();
                if (text.length() == 0){
                    listCurr.addAll(list);
                }else{
                    for (StcLineBenefit minute : list){
                        if (minute.getApiDisplayName().toLowerCase().contains(text))
                            listCurr.add(minute);
                    }
                }

                fillCountriesMinutes(txtHeader, llMinutes, listCurr);

            }
        });

        bottomSheetDialog.getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);


        bottomSheetDialog.setOnShowListener(dialogInterface -> {

            FrameLayout
                    bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                layoutParams.height = Resources.getSystem().getDisplayMetrics().heightPixels;

                bottomSheet.setLayoutParams(layoutParams);
            }
        });

        bottomSheetDialog.show();

    }

    /**
     * Rebuilds the list; the header is set to each item's display name in turn, so it ends as the
     * last item's name, and an empty list leaves it unchanged.
     */
    private void fillCountriesMinutes(TextView txtHeader, LinearLayout llMinutes, ArrayList<StcLineBenefit> list) {
        llMinutes.removeAllViews();
        for (StcLineBenefit minute : list){
            if (!checkLayoutInflater())
                return;
            if(getContext() == null)
                return;
            txtHeader.setText(minute.getDisplayName());
            View view = getLayoutInflater().inflate(R.layout.acct_summary_item_minutes, null);

            ((TextView) view.findViewById(R.id.txtTitleMinutes)).setText(minute.getApiDisplayName());
            TextView txtTitleMinutes = view.findViewById(R.id.txtTitleMinutesValue);
            txtTitleMinutes.setGravity(Environment.isRTL(getContext()) ? Gravity.START : Gravity.END);
            txtTitleMinutes.setText((minute.getValueStr() + " " + minute.getUnitTypeUnfiltered()).trim());


            llMinutes.addView(view);
        }

    }


    /**
     * Same sheet as the bonus one for international minutes, except the header is not preset and
     * comes only from the items.
     */
    private void showSheetInternationalMinutes(ArrayList<StcLineBenefit> list) {

        if (getContext() == null)
            return;


        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext());
        bottomSheetDialog.setContentView(R.layout.acct_summary_sheet_minutes);

        final TextView txtHeader = bottomSheetDialog.findViewById(R.id.txtHeader);
        final LinearLayout llMinutes = bottomSheetDialog.findViewById(R.id.llMinutes);
        if (llMinutes != null){
            llMinutes.removeAllViews();
        }


        final ArrayList<StcLineBenefit> listAll = new ArrayList<>();
        listAll.addAll(list);
        fillCountriesMinutes(txtHeader, llMinutes, listAll);


        ((EditText) bottomSheetDialog.findViewById(R.id.edtSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString().toLowerCase();
                ArrayList<StcLineBenefit> listCurr = new ArrayList<>();
                if (text.length() == 0){
                    listCurr.addAll(list);
                }else{
                    for (StcLineBenefit minute : list){
                        if (minute.getApiDisplayName().toLowerCase().contains(text))
                            listCurr.add(minute);
                    }
                }

                fillCountriesMinutes(txtHeader, llMinutes, listCurr);

            }
        });


        bottomSheetDialog.getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);


        bottomSheetDialog.setOnShowListener(dialogInterface -> {

            FrameLayout
                    bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                layoutParams.height = Resources.getSystem().getDisplayMetrics().heightPixels;

                bottomSheet.setLayoutParams(layoutParams);
            }
        });

        bottomSheetDialog.show();

    }


    /**
     * Lists offers with radio-style marks; picking one tags and enables the activate button.
     * Activation runs on a background thread for the selected line or the profile's own number,
     * while a spinner shows and clicks are ignored. Failure shows the API or generic error;
     * success removes the offer from the list on ivWow, shows a success dialog and closes the
     * sheet. An empty list shows the empty description instead.
     */
    private void showSheetWow(final ArrayList<StcWow> listWow) {

        if (getContext() == null)
            return;

        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext());
        bottomSheetDialog.setContentView(R.layout.acct_summary_sheet_wow);

        final Button btnActivate = bottomSheetDialog.findViewById(R.id.btnActivate);
        final View pbLoading = bottomSheetDialog.findViewById(R.id.pbLoading);

        final LinearLayout llOffers = bottomSheetDialog.findViewById(R.id.llOffers);
        llOffers.removeAllViews();


        bottomSheetDialog.findViewById(R.id.txtHeader).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        if (listWow.size() == 0)
            ((TextView)bottomSheetDialog.findViewById(R.id.txtDescription)).setText(R.string.accountsummary_stc_wow_empty);
        else{

            bottomSheetDialog.findViewById(R.id.txtDescription).setVisibility(View.GONE);


            final ArrayList<View> listOfViws = new ArrayList<>();

            // Activates the offer tagged on the button; ignored while a request is running
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (pbLoading.getVisibility() == View.VISIBLE)
                        return;

                    final StcWow wow = (StcWow) view.getTag();

                    btnActivate.setText("");
                    pbLoading.setVisibility(View.VISIBLE);
                    btnActivate.setOnClickListener(null);

                    // The listener keeps itself so it can be put back on the button after the
                    // request ends.
                    final View.OnClickListener ocl = this;

                    new Thread(() -> {
                        String number = selectedLine == null ? vivaProfile.getUsername() : selectedLine.getMsisdnStripped();
                        final DataResult result = DataAccess.getInstance().activateAccountSummaryOfferNative(number, wow, true);

                        handler.post(() -> {
                            btnActivate.setText(R.string.accountsummary_stc_wow_activate);
                            pbLoading.setVisibility(View.GONE);
                            btnActivate.setOnClickListener(ocl);

                            if(result.failed()){
                                if(result.failedWithApiError()){
                                    displayApiError((ParseProvider.APIError) result.getData());
                                }else{
                                    displayErrorDialog(result);
                                }
                            }else{
                                removeActivatedWowFromList(wow);
                                displayStcDialog(getString(R.string.account_reset_success), getString(R.string.accountsummary_stc_wow_success), R.string.generic_ok);
                                bottomSheetDialog.dismiss();
                            }
                        });

                    }).start();


                    if (getContext() != null)
                        Analytics.with(getContext()).track("AS - stc WOW Activated",
                                new Properties().putValue("label", wow.getOfferHead()));

                }
            };

            View.OnClickListener viewOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    for (View ov : listOfViws){
                        ((ImageView)ov.findViewById(R.id.ivIconWow)).setImageResource(R.drawable.option_off);
                    }

                    ((ImageView)view.findViewById(R.id.ivIconWow)).setImageResource(R.drawable.option_on);

                    btnActivate.setTag(view.getTag());

                    if (svPostpaidBill.getVisibility() == View.VISIBLE){
                        lineStatusExpandClick();
                    }

                    btnActivate.setOnClickListener(clickListener);

                    btnActivate.setClickable(true);
                    btnActivate.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
                    btnActivate.setBackgroundResource(R.drawable.rippleeffectbuttonpinkstraight);
                }
            };

            for (StcWow wow : listWow){

                if (!checkLayoutInflater())
                    return;
                if(getContext() == null)
                    return;
                View viewThumbnail = getLayoutInflater().inflate(R.layout.acct_summary_item_wow, null);

                viewThumbnail.setTag(wow);
                viewThumbnail.setOnClickListener(viewOnClickListener);


                ((TextView)viewThumbnail.findViewById(R.id.txtTitleWow)).setText(wow.getOfferHead());

                ((TextView)viewThumbnail.findViewById(R.id.txtSubitleWow)).setText(wow.getOfferTail());
                ((TextView)viewThumbnail.findViewById(R.id.txtValueWow)).setText(getString(R.string.accountsummary_bhd) + " " + wow.getProductPrice());
                viewThumbnail.findViewById(R.id.txtTitleWow).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                viewThumbnail.findViewById(R.id.txtSubitleWow).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                if (Environment.isRTL(getContext()))
                ((TextView)viewThumbnail.findViewById(R.id.txtValueWow)).setText(wow.getProductPrice() + " " + getString(R.string.accountsummary_bhd));

                llOffers.addView(viewThumbnail);
                listOfViws.add(viewThumbnail);


            }

        }


        bottomSheetDialog.getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);

        bottomSheetDialog.show();
    }


    /**
     * Removes the offer from the list held in the ivWow tag, the same list the sheet was opened
     * with.
     */
    private void removeActivatedWowFromList(StcWow wow) {
        ArrayList<StcWow> listForList = (ArrayList<StcWow>) ivWow.getTag();
        listForList.remove(wow);
    }

    /**
     * Opens the plans screen on tab 1 when either the msisdns or the home result reports a family
     * plan.
     */
    private void onMyPlanClick(ParseProvider.AccountSummaryReconnectLine reconnectLine) {
        if (getActivity() == null || getContext() == null)
            return;


        Intent activityMp = new Intent(getActivity(), ActivityMp.class);
        if (homeResultUpdated != null && homeResultUpdated.familyPlan)
            activityMp.putExtra("TAB", 1);
        else if (homeResult != null && homeResult.familyPlan)
            activityMp.putExtra("TAB", 1);
        startActivityForResult(activityMp, 2178);

        Analytics.with(getContext()).track("AS – My plans and contracts tapped");
    }

    /**
     * Shows the reconnect spinner and hides the button text, then openReconnectLine resets both
     * before starting the reconnect screen.
     */
    private void onReconnectLineClick() {

        Analytics.with(getContext()).track("P2P - Nudge Clicked");

        ((Button)viewReconnectLine.findViewById(R.id.btnReconnect)).setTextColor(
                ContextCompat.getColor(getContext(), R.color.colortransparent));
        viewReconnectLine.findViewById(R.id.pbReconnectLoading).setVisibility(View.VISIBLE);
        openReconnectLine();

    }

    /**
     * Moves the host to its rewards tab when it is ActivityMainScreen; otherwise nothing happens.
     */
    private void viewAllMerchantsClicked() {
        if (getActivity() instanceof ActivityMainScreen){
            ((ActivityMainScreen) getActivity()).gotoTabRewards();
        }
    }

    private void merchantClicked(Merchant merchant) {
        Intent activityMerchantDetailst = new Intent(getActivity(), ActivityNto2MerchantDetails.class);
        activityMerchantDetailst.putExtra("Merchant_ID", merchant.getId());
        startActivityForResult(activityMerchantDetailst, 2122);

        if (getContext() != null) {
            Analytics.with(getActivity()).track("Rewards - Merchant Selected",
                    new Properties().putValue("label", merchant.getName())
                            .putValue("user_type", vivaProfile.isLoggedIn() ? "login" : "guest")
                            .putValue("merchant_id", merchant.getId())
                            .putValue("merchant_category", merchant.getCategory())
                            .putValue("screen", "Account Summary")

            );
        }
    }

    /**
     * The banner slides away 300 ms after the host opens the update.
     */
    private void appUpdateClicked() {
        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
            handler.postDelayed(this::hideViewAppUpdate, 300L);
            ((ActionBarActivityBase) getActivity()).openAppUpdate();
        }
    }

    private void shahidVipClicked() {
        Intent intent = new Intent(getActivity(), ActivityShahidStatus.class);
        intent.putExtra("LINE", selectedLine == null ? vivaProfile.getUsername() : selectedLine.getMsisdnStripped());
        startActivityForResult(intent, 2093);

        if (getContext() != null)
            Analytics.with(getContext()).track("AS - Shahid Vip Clicked");

    }


    /**
     * The lists are sent as null; the screen is told it was opened from the account summary by the
     * ordinal of that source.
     */
    private void viewAlloffersClicked() {

        Intent intent = new Intent(getActivity(), ActivityOffersAll.class);
        intent.putParcelableArrayListExtra("OFFERS", null);
        intent.putParcelableArrayListExtra("NOTIFICATIONS", null);
        intent.putExtra(ActivityOffersAll.Source.class.getSimpleName(), ActivityOffersAll.Source.ACCOUNT_SUMMARY.ordinal());

        startActivityForResult(intent, 2066);

        if (getContext() != null)
            Analytics.with(getContext()).track("AS - View all offer Clicked");

    }

    private void offerClicked(Offer offer) {
        Intent intent = new Intent(getActivity(), ActivityOffersDetails.class);
        intent.putExtra("OFFER", offer);
        startActivityForResult(intent, 2068);

        if (getContext() != null)
            Analytics.with(getContext()).track("AS - Offer Clicked",
                    new Properties().putValue("Label", offer.getTitle()));
    }

    /**
     * Reads viewBillLink from homeResult, which is null during a reload.
     */
    private void viewBillClicked() {
        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", homeResult.viewBillLink);
        intent.putExtra("title", getString(R.string.accountsummary_ext_yourbill));
        startActivityForResult(intent, 2001);

        if (getContext() != null)
            Analytics.with(getContext()).track("AS - View Bill Clicked");

    }

    /**
     * A postpaid profile in a main screen host opens native auto-pay for the selected line's full
     * number or the profile's own; any other case opens the auto-subscribe link in a web view
     * titled by the profile's service type.
     */
    private void autoClicked() {

        if (vivaProfile.getServiceType().equalsIgnoreCase("postpaid") && getActivity() != null && getActivity() instanceof ActivityMainScreenBase){
            ((ActivityMainScreenBase) getActivity()).openAutoPay(selectedLine == null ? vivaProfile.getUsername() : selectedLine.getMsisdn());
            if (getContext() != null)
                Analytics.with(getContext()).track("AS - Setup AutoPay Clicked");

        }else{
            Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
            intent.putExtra("url", homeResult.autoSubscribeLink);
            intent.putExtra("title", getString(vivaProfile.getServiceType().equalsIgnoreCase("postpaid") ? R.string.accountsummary_autopay : R.string.accountsummary_autorecharge));
            startActivityForResult(intent, 2001);

            if (getContext() != null)
                Analytics.with(getContext()).track("AS  - Setup AutoRecharge Clicked");

        }

    }

    /**
     * Uses request code 2082, which onActivityResult handles itself.
     */
    private void renewPlanClicked(String msidn) {
        Intent intent = new Intent(getActivity(), ActivityPlanRenewal.class);
        intent.putExtra("LINENUMBER", msidn);
        intent.putExtra("FLOW", ActivityPlanBase.Flow.ACCOUNT_SUMMARY.ordinal());
        startActivityForResult(intent, 2082);
    }

    /**
     * Uses request code 2197, which onActivityResult passes to super.
     */
    private void prepaidToPostClicked(String msidn) {
        Intent intent = new Intent(getActivity(), ActivityP2P.class);
        intent.putExtra("LINENUMBER", msidn);
        intent.putExtra("FLOW", ActivityPlanBase.Flow.ACCOUNT_SUMMARY.ordinal());
        startActivityForResult(intent, 2197);
    }


    /**
     * Started from the activity, so its result goes to the activity, not to this fragment.
     */
    public void openNudges( ArrayList<Nudge> nudges) {
        if (getActivity() == null)
            return;

        Intent intent = new Intent(getActivity(), ActivityNudges.class);
        intent.putExtra("LINE", selectedLine==null ? null : selectedLine.getMsisdnStripped());
        intent.putExtra("NudgeLIST", nudges);
        getActivity().startActivityForResult(intent, 2217);
    }

    /**
     * Uses request code 2083, which onActivityResult handles itself.
     */
    private void upgradePlanClicked(String msidn) {
        Intent intent = new Intent(getActivity(), ActivityPlanUpgrade.class);
        intent.putExtra("LINENUMBER", msidn);
        intent.putExtra("FLOW", ActivityPlanBase.Flow.ACCOUNT_SUMMARY.ordinal());
        startActivityForResult(intent, 2083);
    }

    private void viewRoamingPaygClicked() {
        Intent intent = new Intent(getActivity(), ActivityRoamingPaygStatus.class);
        intent.putExtra("LINE", selectedLine==null ? vivaProfile.getUsername() : selectedLine.getMsisdnStripped());
        startActivityForResult(intent, 2137);

        if (getContext() != null)
            Analytics.with(getContext()).track("AS- Roaming Pay as you Go");

    }

    /**
     * Opens the notification target as a web link or native screen through the host. Needs
     * homeResult to be loaded and at least one of the two targets set.
     */
    private void notificationCtaClicked() {

        if (getActivity() == null || !(getActivity() instanceof ActivityMainScreenBase)
                || (homeResult.notificationCta == null && homeResult.notificationCtaNative == null))
            return;

        ((ActivityMainScreenBase)getActivity()).openNativeOrLinkScreen(
                homeResult.notificationCtaLabel,
                homeResult.notificationCta,
                homeResult.notificationCtaNative,
                selectedLine == null ? null : selectedLine
        );

        if (getContext() != null)
            Analytics.with(getContext()).track("AS - Payment Notification Clicked");

    }

    /**
     * Closing removes the notification card for this load only; the next reload builds content
     * again.
     */
    private void notificationCloseClicked() {
        llContent.removeView(viewNotification);
        viewNotification = null;
        if (getContext() != null)
            Analytics.with(getContext()).track("AS - Payment Notification Closed");
    }

    /**
     * The host must be ActivityMainScreen; the cast is not checked.
     */
    private void onNotificationsClick() {
        ((ActivityMainScreen)getActivity()).openNativeScreen("inbox", vivaProfile);
    }

    private void nudgeCloseClicked() {
        llContent.removeView(viewNudge);
        viewNudge = null;
        if (getContext() != null)
            Analytics.with(getContext()).track("AS - Nudge Closed");
    }


    private void wowClick(ArrayList<StcWow> listWow) {

        showSheetWow(listWow);

        if (getContext() != null) {
            Analytics.with(getContext()).track("AS - stc WOW Clicked");
        }
    }


    /**
     * Opens the profile URL in a web view started from the activity.
     */
    private void profileClick() {
        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", vivaProfile.getProfileURL());
        intent.putExtra("title", getString(R.string.editprofile_title));
        getActivity().startActivityForResult(intent, 2001);

        if (getContext() != null) {
            Analytics.with(getContext()).track("AS - First Name Clicked");
        }
    }

    // region More Link Situation

    // 1. Show More Quests link on my achievement section
    private void showMoreQuestsClick() {
        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", homeResult.moreQuestsLink);
        intent.putExtra("title", getString(R.string.accountsummary_myachievements_showmore));
        getActivity().startActivityForResult(intent, 2001);
        if (getContext() != null)
            Analytics.with(getContext()).track("AS - Show More Quests Clicked");
    }

    // 2. Achievements help actionBtn
    private void achievementsHelpClick() {
        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", homeResult.achievementsHelpLink);
        intent.putExtra("title", getString(R.string.accountsummary_myachievements_showmore));
        getActivity().startActivityForResult(intent, 2001);
    }
    // endregion

    // region line selector state
    // 1. /* when line status expanded selector bar */
    private void lineStatusExpandClick() {
        ivLineExpandArrowDown.setImageResource(svPostpaidBill.getVisibility() == View.VISIBLE ? R.drawable.ic_icon_pr_arrow_up_pink : R.drawable.ic_icon_pr_arrow_down_pink);
        ivLineExpandArrowDown.setRotation(0);
        ivLineExpandArrowDown.animate().rotation(svPostpaidBill.getVisibility() == View.VISIBLE ? -180 : 180).start();

        v.findViewById(R.id.clChat).setVisibility(svPostpaidBill.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        if (svPostpaidBill.getVisibility() != View.VISIBLE) {
            swipeToRefresh.setEnabled(false);
            v.findViewById(R.id.llExpandSpace).setVisibility(View.INVISIBLE);

            // If it is prepaid we need to make clExpand to be below postpaid summary not in the bottom of screen
            if (homeResult.line.getServiceType() == StcLine.ServiceTypeEnum.PREPAIDVOICE) {
                ((RelativeLayout.LayoutParams) clExpand.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.svPostpaidBill);
                ((RelativeLayout.LayoutParams) clExpand.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                v.findViewById(R.id.llExpandSpace).setVisibility(View.GONE);
            } else {
                ((RelativeLayout.LayoutParams) clExpand.getLayoutParams()).removeRule(RelativeLayout.BELOW);
                ((RelativeLayout.LayoutParams) clExpand.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        } else {
            swipeToRefresh.setEnabled(true);
            ((RelativeLayout.LayoutParams) clExpand.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ((RelativeLayout.LayoutParams) clExpand.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.svPostpaidBill);
        }
        svContent.setVisibility(svPostpaidBill.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
        svPostpaidBill.setVisibility(svPostpaidBill.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    // endregion


    // region Methods
    private void payPostpaidBillClick() {
        // The profile's own line opens the native my-postpaid payment screen; another selected
        // line opens the all-postpaid payment flow for that line.
        if (getActivity() == null || getContext() == null)
            return;
        if (selectedLine == null || selectedLine.getMsisdnStripped().equalsIgnoreCase(vivaProfile.getUsername()))
            ((ActivityMainScreenBase) getActivity()).openNativeScreen("billpaymentmypostpaid", vivaProfile);
        else
            ((ActivityMainScreenBase) getActivity()).openBillPaymentAllPostpaid(selectedLine);
        Analytics.with(getContext()).track("AS - Pay Bill Clicked", new Properties().putValue("MSISDN", "973" + txtMsisdn.getText().toString()));
    }

    private void payLaterClick() {
        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", homeResult.rechargePayLaterLink);
        intent.putExtra("title", getString(R.string.accountsummary_recharge_paylater));
        getActivity().startActivityForResult(intent, 2001);
        if (getContext() != null)
            Analytics.with(getContext()).track("AS - Payment Method Clicked", new Properties().putValue("Property_name", "Recharge now, pay later"));
    }

    /**
     * The profile's own line opens the native recharge screen; another selected line opens the
     * all-prepaid recharge flow for that line.
     */
    private void debitCreditClick() {
        if (getActivity() == null || getContext() == null)
            return;
        if (selectedLine == null || selectedLine.getMsisdnStripped().equalsIgnoreCase(vivaProfile.getUsername()))
            ((ActivityMainScreenBase) getActivity()).openNativeScreen("rechargemyprepaid", vivaProfile);
        else
            ((ActivityMainScreenBase) getActivity()).openRechargeAllPrepaid(selectedLine);
        Analytics.with(getContext()).track("AS - Payment Method Clicked", new Properties().putValue("Property_name", "Recharge with debit / credit card"));

    }

    private void brasaFenClick() {
        if (getActivity() == null || getContext() == null)
            return;

        if (selectedLine == null || selectedLine.getMsisdnStripped().equalsIgnoreCase(vivaProfile.getUsername()))
            ((ActivityMainScreenBase) getActivity()).openRechargeMyPrepaidWithBrasaFen();
        else
            ((ActivityMainScreenBase) getActivity()).openRechargeAllPrepaidWithBrasaFen(selectedLine);
        Analytics.with(getContext()).track("AS - Payment Method Clicked", new Properties().putValue("Property_name", "Recharge with stc Pay"));
    }

    private void benefitPayClick() {
        if (getActivity() == null || getContext() == null)
            return;
        if (selectedLine == null || selectedLine.getMsisdnStripped().equalsIgnoreCase(vivaProfile.getUsername()))
            ((ActivityMainScreenBase) getActivity()).openRechargeMyPrepaidWithBenefitPay();
        else
            ((ActivityMainScreenBase) getActivity()).openRechargeAllPrepaidWithBenefitPay(selectedLine);

        Analytics.with(getContext()).track("AS - Payment Method Clicked", new Properties().putValue("Property_name", "Recharge with Benefit Pay"));
    }

    private void voucherClick() {
        if (getActivity() == null || getContext() == null)
            return;
        if (selectedLine != null)
            ((ActivityMainScreenBase) getActivity()).openRechargeVoucher(selectedLine);
        else
            ((ActivityMainScreenBase) getActivity()).openNativeScreen("rechargevoucher", vivaProfile);
        Analytics.with(getContext()).track("AS - Payment Method Clicked", new Properties().putValue("Property_name", "Recharge with stc voucher"));
    }

    /**
     * Switching lines stamps lastswipeToRefresh, so a pull within the next 15 s is ignored, then
     * reloads using the cache.
     */
    private void lineConfirmClick(StcLine line) {
        selectedLine = line;
        Environment.selectedLine = line;
        lastswipeToRefresh = new Date().getTime();
        loadData(false);
    }


    /**
     * Opens the active add-ons page for the selected line using the host's menu item for
     * addonsactive; needs an ActivityMainScreenBase host.
     */
    private void manageAddOnsClick() {
        if (getActivity() == null || !(getActivity() instanceof ActivityMainScreenBase))
            return;
        DrawerMenuItem mi = ((ActivityMainScreenBase) getActivity()).getNativeMenuItem("addonsactive");
        ((ActivityMainScreenBase) getActivity()).openAddonsPage(mi, FragmentAddons.ViewState.MY_ADDONS, selectedLine);
        if (getContext() != null)
            Analytics.with(getContext()).track("AS \u2013 View all active add-ons tapped", new Properties().putValue("Label", "View all active add-ons"));
    }

    /**
     * Opens the buy add-ons page for the selected line using the host's menu item for
     * addonsavailable.
     */
    private void activateAddOnsClick() {
        if (getActivity() == null || !(getActivity() instanceof ActivityMainScreenBase))
            return;
        DrawerMenuItem mi = ((ActivityMainScreenBase) getActivity()).getNativeMenuItem("addonsavailable");
        ((ActivityMainScreenBase) getActivity()).openAddonsPage(mi, FragmentAddons.ViewState.BUY_ADDONS, selectedLine);
        if (getContext() != null)
            Analytics.with(getContext()).track("AS - Activate Addons Clicked");

    }


    /**
     * Opens my package for the profile's own number unless a different line is selected.
     */
    private void myPackageClick() {
        String lineMsisdn = vivaProfile.getUsername();
        if (selectedLine != null && !selectedLine.getMsisdnStripped().equalsIgnoreCase(vivaProfile.getUsername()))
            lineMsisdn = selectedLine.getMsisdnStripped();

        Intent intent = new Intent(getActivity(), ActivityMyPackage.class);
        intent.putExtra("MSISDN", lineMsisdn);
        startActivityForResult(intent, 2179);

    }

    /**
     * Public entry used from outside: another selected line opens its recharge flow, otherwise the
     * native all-prepaid recharge screen.
     */
    public void openRechargeSelectedPrepaidLine() {
        if (getActivity() == null || getContext() == null)
            return;

        if (selectedLine != null && !selectedLine.getMsisdnStripped().equalsIgnoreCase(vivaProfile.getUsername())) {
            ((ActivityMainScreenBase) getActivity()).openRechargeAllPrepaid(selectedLine);
        } else {
            ((ActivityMainScreenBase) getActivity()).openNativeScreen("rechargeallprepaid", vivaProfile);
        }
    }

    private void payAllPrepaidLinesClick() {

        if (getActivity() == null || getContext() == null)
            return;


        if (selectedLine != null && !selectedLine.getMsisdnStripped().equalsIgnoreCase(vivaProfile.getUsername())) {
            ((ActivityMainScreenBase) getActivity()).openRechargeAllPrepaid(selectedLine);
        } else {
            ((ActivityMainScreenBase) getActivity()).openNativeScreen("rechargeallprepaid", vivaProfile);
        }
    }

    private void payAllPostpaidLinesClick() {

        if (getActivity() == null || getContext() == null)
            return;


        if (selectedLine != null && !selectedLine.getMsisdnStripped().equalsIgnoreCase(vivaProfile.getUsername())) {
            ((ActivityMainScreenBase) getActivity()).openBillPaymentAllPostpaid(selectedLine);
        } else {
            ((ActivityMainScreenBase) getActivity()).openNativeScreen("billpaymentallpostpaid", vivaProfile);
        }
    }

    // endregion


    // region Eshop

    /**
     * Open stc eshop window with url
     *
     * @param url target url at stc eshop site
     */
    private void viewAllDevicesClick(String url) {
        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", url);
        intent.putExtra("title", getString(R.string.eshop_devices));
        getActivity().startActivityForResult(intent, 2001);
        if (getContext() != null) {
            Analytics.with(getContext()).track("AS - Promo Carousel See All Clicked", new Properties().putValue("Property_Name", "See All"));
        }
    }

    /**
     * Does nothing for a missing or empty category list; a service picked in the sheet goes
     * through quickServiceClick.
     */
    private void viewAllQuickServicesClick(ArrayList<ParseProvider.CategoryQuickServices> allQuickServices) {

        if (allQuickServices == null || allQuickServices.isEmpty() || getActivity() == null)
            return;

        new BottomSheetQuickServices(getActivity())
                .display(allQuickServices, this::quickServiceClick);
    }

    /**
     * Logs featured services with their 1-based slot. A native type opens the link in the main
     * screen, adding the line as a query parameter for add-on links with ? or & as needed; for
     * example addonsactive becomes addonsactive?line= followed by the number. Every other type
     * opens the URL in a web view. A native service does nothing in any other host.
     */
    private void quickServiceClick(StcQuickService quickService) {
        if (quickService == null || getActivity() == null || getContext() == null)
            return;

        if (homeResult != null && homeResult.quickServicesFeatured != null) {
            if (homeResult.quickServicesFeatured.contains(quickService)) {
                int position = homeResult.quickServicesFeatured.indexOf(quickService) + 1;
                Analytics.with(requireContext()).track("AS - Quick Services Slot Clicked", new Properties()
                        .putValue("index", position)
                        .putValue("Label", quickService.getText()));
            }
        }


        String actionType = quickService.getType().toLowerCase();
        switch (actionType) {
            case "native":
                if (getActivity() instanceof ActivityMainScreen) {
                    String nativeLink = quickService.getUrl();
                    if (nativeLink.startsWith("addonsavailable/") ||
                            nativeLink.startsWith("addonsavailable") ||
                            nativeLink.startsWith("addonshistory") ||
                            nativeLink.startsWith("addonsactive"))
                        nativeLink = nativeLink + (nativeLink.contains("?") ? "&line=" : "?line=") + ((selectedLine == null) ? vivaProfile.getUsername() : selectedLine.getMsisdnStripped());
                    ((ActivityMainScreen) requireActivity()).openNativeScreen(nativeLink, vivaProfile);

                }
                break;
            default:
                Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
                intent.putExtra("url", quickService.getUrl());
                intent.putExtra("title", quickService.getText());
                requireActivity().startActivityForResult(intent, 2001);

                break;
        }

    }

    // endregion


    // region Extra features

    private void roamingCreditLimitClick() {
        // Reads the link from homeResult and opens it in a web view.
        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", homeResult.roamingCreditLimitLink);
        intent.putExtra("title", getString(R.string.accountsummary_ext_roamingcreditlimit));
        getActivity().startActivityForResult(intent, 2001);
    }


    /**
     * Opens the device page in a web view and logs the device's own index.
     */
    private void deviceClick(EshopDevice device) {
        if (device != null) {
            Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
            intent.putExtra("url", device.getUrl());
            intent.putExtra("title", device.getTitle());
            getActivity().startActivityForResult(intent, 2001);
            if (getContext() != null)
                Analytics.with(getContext()).track("AS - Promo Carousel Slot Clicked",
                        new Properties().putValue("index", device.getIndex()));
        }
    }

    /**
     * Native banners open a screen in the main screen host; others open a web view. The action,
     * title and analytics all use the language matching the layout direction, and the logged index
     * is 1-based.
     */
    private void bannerClick(StcBanner banner) {
        if (banner != null) {
            if (banner.getActionType().equalsIgnoreCase("native")) {
                if (getActivity() != null && getActivity() instanceof ActivityMainScreen) {
                    ((ActivityMainScreen) getActivity()).openNativeScreen((Environment.isRTL(getContext()) ? banner.getActionAr() : banner.getActionEn()), vivaProfile);
                }
            } else {
                Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
                intent.putExtra("url", (Environment.isRTL(getContext()) ? banner.getActionAr() : banner.getActionEn()));
                intent.putExtra("title", (Environment.isRTL(getContext()) ? banner.getTitleAr() : banner.getTitleEn()));
                getActivity().startActivityForResult(intent, 2001);
            }

            if (banners != null && banners.contains(banner)) {
                int position = banners.indexOf(banner) + 1;
                Analytics.with(getContext()).track("AS - Seg Banner Slot Clicked", new Properties()
                        .putValue("Banner_Name", banner.getElementIdEn())
                        .putValue("index", position));
            }
        }
    }


    /**
     * Reports the first action of a popup. The action is activate when that action has a non-empty
     * app URL or part code, else cancel. The update runs on a background thread, then the popups
     * are dismissed and the result is processed, so the progress block shows until the answer.
     */
    private void buttonOneClick(View dialogView, View view, StcPopup pop) {
        String action = "cancel";
        if (getContext() != null) {
            pop.getFirstActionTitleEn();
            pop.getTitleEn();

            Analytics.with(getContext()).track("Segmented Pop Up Clicked");
        }
        String appUrl = (Environment.isRTL(getContext()) ? pop.getFirstActionAppUrlAr() : pop.getFirstActionAppUrlEn());
        String partCode = Environment.isRTL(getContext()) ? pop.getFirstActionPartCodeAr() : pop.getFirstActionPartCodeEn();
        if ((appUrl != null && appUrl.length() != 0) || (partCode != null && partCode.length() != 0)) {
            action = "activate";
        }
        String selectedAction = action;
        String actionElement = Environment.isRTL(getContext()) ? pop.getElementIdAr() : pop.getElementIdEn();
        String actionElementId = actionElement;
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().updateAccountSummaryCampaignNative("Homepage", selectedAction, actionElementId, true);
            handler.post(() -> {
                if (viewMultiPopups != null)
                    dismissViewMultiplePopups();
                if (viewSinglePopup != null)
                    dismissViewSinglePopup();

                processUpdateCampaignResult(result);
            });
        }).start();

    }

    /**
     * Pull-to-refresh is re-enabled even when no pager was shown, since displayPopups turned it
     * off.
     */
    private void dismissViewMultiplePopups() {
        if (viewMultiPopups != null) {
            ((ViewGroup) rlContainer).removeView(viewMultiPopups);
            viewMultiPopups = null;
        }
        swipeToRefresh.setEnabled(true);
    }

    private void dismissViewSinglePopup() {
        if (viewSinglePopup != null) {
            ((ViewGroup) rlContainer).removeView(viewSinglePopup);
            viewSinglePopup = null;
        }
        swipeToRefresh.setEnabled(true);
    }

    /**
     * Same flow as the first action but reports activate2 for the second action.
     */
    private void buttonTwoClick(View dialogView, View view, StcPopup pop) {
        String action = "cancel";
        if (getContext() != null) {
            pop.getSecondActionTitleEn();
            pop.getTitleEn();

            Analytics.with(getContext()).track("Segmented Pop Up Clicked");
        }
        String appUrl = (Environment.isRTL(getContext()) ? pop.getSecondActionAppUrlAr() : pop.getSecondActionAppUrlEn());
        String partCode = Environment.isRTL(getContext()) ? pop.getSecondActionPartCodeAr() : pop.getSecondActionPartCodeEn();
        if ((appUrl != null && appUrl.length() != 0) || (partCode != null && partCode.length() != 0)) {
            action = "activate2";
        }
        String selectedAction = action;
        String actionElement = Environment.isRTL(getContext()) ? pop.getElementIdAr() : pop.getElementIdEn();
        String actionElementId = actionElement;
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().updateAccountSummaryCampaignNative("Homepage", selectedAction, actionElementId, true);
            handler.post(() -> {
                if (viewMultiPopups != null)
                    dismissViewMultiplePopups();
                if (viewSinglePopup != null)
                    dismissViewSinglePopup();

                processUpdateCampaignResult(result);
            });
        }).start();


    }

    // endregion


    // region International Call Benefits

    /**
     * Click on the grouped prepaid benefits (Bonus international minute and Bonus data)
     *
     * @param benefits line benefits retrieved from account summary analysis (currently show international bonus only in the show sheet)
     */
    private void groupedPrepaidVoiceBenefitsClicked(ArrayList<StcLineBenefit> benefits) {

        showSheetInternationalBonus(benefits);

    }


    /**
     * Click on the grouped Postpaid benefits (International Minutes)
     *
     * @param benefits international minutes from account summary analysis
     */
    private void groupedPostpaidBenefitsClicked(ArrayList<StcLineBenefit> benefits) {

        showSheetInternationalMinutes(benefits);

    }
// endregion


    // region BottomBanner
    private void chatClick() {

        openLiveChat("account summary");
    }

    /**
     * Opens the banner CTA in a web view; analytics puts the 0-based index into the event name, so
     * the second banner logs Static Promo 1.
     */
    private void bottomBannerClick(StcBottomBanner bottomBanner) {

        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", bottomBanner.getCtaUrl());
        intent.putExtra("title", bottomBanner.getTitle());
        startActivityForResult(intent, 2001);
        if (getContext() != null && homeResult != null && homeResult.bottomBanners != null && homeResult.bottomBanners.indexOf(bottomBanner) >= 0) {
            Analytics.with(getContext()).track("AS - Static Promo " + homeResult.bottomBanners.indexOf(bottomBanner) + " Clicked");
        }


    }

    /**
     * Opens the add-on's native link with the current line appended, using & when the link already
     * has a query and ? otherwise.
     */
    private void addonClicked(AccountSummaryAddon addon) {
        if (getActivity() instanceof ActionBarActivityBase) {
            String lineMsisdn = ((selectedLine == null) ? vivaProfile.getUsername() : selectedLine.getMsisdnStripped());

            String addonLink = addon.getNativeLink() + (addon.getNativeLink() != null && addon.getNativeLink().contains("?") ? "&line=" : "?line=") + lineMsisdn;

            ((ActionBarActivityBase) getActivity()).openNativeScreen(addonLink, vivaProfile);
            if (getContext() != null)
                Analytics.with(getContext()).track("AS - Addons category tapped", new Properties().putValue("label", addon.getTitle()));


        }
    }

    // Flows.

    private void moveFloatingBarUp() {
		// Collapses the header to the number row: greeting, tag, balance and line details go away,
		// and the expand panel and its arrow are turned off. With several lines the select label
		// becomes INVISIBLE so the row keeps its width.
		ivFamilyPlan.setVisibility(View.INVISIBLE);
		txtHello.setVisibility(View.GONE);
		v.findViewById(R.id.viewStatusNudge).setVisibility(View.GONE);
		v.findViewById(R.id.viewStatusNudgeGhost).setVisibility(View.GONE);
		txtMyBalance.setVisibility(View.INVISIBLE);
		v.findViewById(R.id.txtSelect).setVisibility((homeResult == null || homeResult.lines.size() <= 1) ? View.GONE : View.INVISIBLE);
		txtHelloShadow.setVisibility(View.GONE);
		txtMyBalanceShadow.setVisibility(View.GONE);
        llLineTitleSpacing.setVisibility(View.GONE);
        llLineInfo.setVisibility(View.GONE);
        ivLineExpandArrowDown.setVisibility(View.GONE);
		txtViewLineDetails.setVisibility(View.GONE);
        llSeperatorLineExpand.setVisibility(View.GONE);
        ivLineExpandArrow.setOnClickListener(null);
        clExpand.setVisibility(View.GONE);
		llButtonsCta.setVisibility(View.GONE);
	}

    /**
     * Expands the header again: greeting and line details return, the tag shows when homeResult
     * has tag text, and the family plan icon follows the msisdns result. Postpaid types get the
     * expand arrow, panel and buttons; prepaid types only the buttons; with no home response the
     * buttons stay as they were.
     */
    private void moveFloatingBarDown() {
		txtHello.setVisibility(View.VISIBLE);
		txtMyBalance.setVisibility(View.INVISIBLE);
		if (homeResult != null && homeResult.lineStatusTagText != null && !homeResult.lineStatusTagText.isEmpty()) {
			v.findViewById(R.id.viewStatusNudge).setVisibility(View.VISIBLE);
			v.findViewById(R.id.viewStatusNudgeGhost).setVisibility(View.VISIBLE);
		}
		v.findViewById(R.id.txtSelect).setVisibility((homeResult != null && homeResult.lines.size() > 1) ? View.VISIBLE : View.GONE);
		txtMyBalanceShadow.setVisibility(View.GONE);
		txtHelloShadow.setVisibility(View.INVISIBLE);
        llLineTitleSpacing.setVisibility(View.VISIBLE);
        llLineInfo.setVisibility(View.VISIBLE);
		ivFamilyPlan.setVisibility((homeResultUpdated != null && homeResultUpdated.familyPlan) ? View.VISIBLE : View.INVISIBLE);
		if (homeResult != null && homeResult.line != null && homeResult.line.getServiceType() != StcLine.ServiceTypeEnum.PREPAIDBB && homeResult.line.getServiceType() != StcLine.ServiceTypeEnum.PREPAIDVOICE) {
            ivLineExpandArrowDown.setVisibility(View.VISIBLE);
			txtViewLineDetails.setVisibility(View.VISIBLE);
            llSeperatorLineExpand.setVisibility(View.VISIBLE);
            clExpand.setVisibility(View.VISIBLE);
            ivLineExpandArrow.setOnClickListener(clickListenerLineStatusExpand);
        	llButtonsCta.setVisibility(View.VISIBLE);
		} else if (homeResult != null && homeResult.line != null) {
			llButtonsCta.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the content every time but adds the overlay only once, as the last child of
	 * rlContainer so it lies above everything.
	 */
	private void displayMajorError() {
		llContent.setVisibility(View.GONE);
		if (!checkLayoutInflater() || viewErrorMajor != null)
			return;

        Analytics.with(getContext()).track("Loading Error", new Properties().putValue("Error Name", "AccountSummary_Load_Error"));
		viewErrorMajor = getLayoutInflater().inflate(R.layout.view_error_major, null);
		((RelativeLayout)rlContainer).addView(viewErrorMajor, ((RelativeLayout)rlContainer).getChildCount());
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewErrorMajor.getLayoutParams();
		layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		viewErrorMajor.setLayoutParams(layoutParams);
	}

	/**
	 * Returns early before loadComponents has bound llContent.
	 */
	private void removeMajorError() {
		if (llContent != null) {
			llContent.setVisibility(View.VISIBLE);
		} else {
			return;
		}
		if (viewErrorMajor != null) {
			((RelativeLayout) rlContainer).removeView(viewErrorMajor);
			viewErrorMajor = null;
		}
	}

	/**
	 * Picks one message: the error body, else the title when there is no error map, else the
	 * generic text, else the value of the first key in the map's key set.
	 */
	private String getSingleErrorMessage(ParseProvider.APIError apiError) {
		if (apiError.errorBody != null)
			return apiError.errorBody;
		else if (apiError.mapErrors == null || apiError.mapErrors.isEmpty()) {
			if (apiError.errorTitle != null) {
				return apiError.errorTitle;
			}
			return getString(R.string.err_generic);
		}
		return apiError.mapErrors.get(apiError.mapErrors.keySet().toArray()[0]);
	}

	/**
	 * Reports whether the fragment can inflate views; getLayoutInflater throws when the fragment
	 * has no host, and that exception counts as unavailable.
	 */
	private boolean checkLayoutInflater() {
		boolean layoutInflaterAvailable = false;

		try {
			if (getLayoutInflater() != null)
				layoutInflaterAvailable = true;
		} catch (Exception ignored) {
		}

		return layoutInflaterAvailable;
	}

	/**
	 * Removes the auto button and lets the main button take the full row.
	 */
	private void setNoAutoCta() {
		v.findViewById(R.id.btnLineStatusAuto).setVisibility(View.GONE);
		v.findViewById(R.id.btnLineStatus).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		((LinearLayout.LayoutParams)v.findViewById(R.id.btnLineStatus).getLayoutParams()).setMarginEnd(0);
		v.findViewById(R.id.btnLineStatusAuto).setOnClickListener(null);
	}

	/**
	 * Only admin profiles on postpaid lines get the auto button, splitting the row with a 0.5
	 * weight and a generic_5 end margin; everyone else gets the single button.
	 */
	private void setAutoCta() {
		if (vivaProfile.isAdmin() && homeResult.line.isPostpaid()) {
			v.findViewById(R.id.btnLineStatusAuto).setVisibility(View.VISIBLE);
			v.findViewById(R.id.btnLineStatus).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			((LinearLayout.LayoutParams)v.findViewById(R.id.btnLineStatus).getLayoutParams()).weight = (float) 0.5;
			int dimen5 = (int) getResources().getDimension(R.dimen.generic_5);
			((LinearLayout.LayoutParams)v.findViewById(R.id.btnLineStatus).getLayoutParams()).setMarginEnd(dimen5);
			v.findViewById(R.id.btnLineStatusAuto).setOnClickListener(clickListenerAuto);
		} else {
			setNoAutoCta();
		}
	}

	/**
	 * Staging builds always show the update banner; release builds ask the app update manager and
	 * show it only when an update is available.
	 */
	private void checkVersionUpdate() {
		if (getContext() == null) {
			return;
		}

		if (Environment.STAGING) {
			displayViewAppUpdate();
			return;
		}

		AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getContext());

		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
			if (appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
				return;
			}

			displayViewAppUpdate();
		});
	}

    /**
     * Shows the update banner and stamps its tag with the current time. A posted task shows the
     * text and changes the status bar, and a background thread hides the banner after 5 s, but
     * only when the tag still holds the same stamp. A swipe sets the tag to 0L, so an old timer
     * never hides a banner it did not show.
     */
    private void displayViewAppUpdate() {
        if (getViewAppUpdate() == null) {
            return;
        }

        swipeToRefresh.setEnabled(false);
        viewAppUpdate.setVisibility(View.VISIBLE);
        long updateTag = (new Date().getTime());
        viewAppUpdate.setTag(updateTag);
        handler.postDelayed(() -> {
            if (((long)viewAppUpdate.getTag()) == updateTag) {
                viewAppUpdate.findViewById(R.id.txtAppUpdate).setVisibility(View.VISIBLE);
            }
            if(getActivity() == null || !(getActivity() instanceof ActionBarActivityBase)){
                return;
            }
            ActionBarActivityBase currentActivity = (ActionBarActivityBase) getActivity();
            currentActivity.changeTemporaryStatusBarColor(R.color.colortext, true);
        }, 0);
        new Thread(() -> {
            try {
                Thread.sleep(5000); //Hide the message after 5 seconds
            } catch (Exception ignored) {}
            handler.post(() -> {
                if (((long)viewAppUpdate.getTag()) == updateTag) {
                    hideViewAppUpdate();
                }
            });
        }).start();
    }

    /**
     * Nothing happens when the host has no update banner.
     */
    private void hideViewAppUpdate() {
        if (getViewAppUpdate() == null) {
            return;
        }

        viewAppUpdate.slideAndDisappear();

        if(getActivity()==null || !(getActivity() instanceof ActionBarActivityBase)){
            return;
        }
    }

    /**
     * Resets the reconnect button text and spinner before opening the lines screen from the
     * activity.
     */
    private void openReconnectLine() {
        ((Button) viewReconnectLine.findViewById(R.id.btnReconnect)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        viewReconnectLine.findViewById(R.id.pbReconnectLoading).setVisibility(View.GONE);
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityPpLines.class);
        getActivity().startActivityForResult(intent, 2174);
    }

    /**
     * Shows the reconnect banner at the top and counts it in index.
     */
    private void displayReconnectLine() {
        if (getContext() == null || viewReconnectLine == null) {
            return;
        }
        Analytics.with(getContext()).track("P2P - Nudge Viewed");
        viewReconnectLine.setVisibility(View.VISIBLE);
        viewReconnectLine.findViewById(R.id.btnReconnect).setOnClickListener(clickListenerReconnectLine);
        index++;
    }
	// REGION - Popup

	private void processUpdateCampaignResult(DataResult dataResult) {
		// Handles the answer to a popup action. Failures show the API or generic error, and data
		// of the wrong type the generic one. A native type with a URL opens that screen; a url
		// type opens a web view; any other type except cancel logs an acknowledgement when
		// analytics is set. A non-empty message then shows in a dialog.
		if (getActivity() == null) {
			return;
		} else if (dataResult.failed()){
			if (dataResult.failedWithApiError()) {
				displayApiError((ParseProvider.APIError) dataResult.getData());
			} else {
				displayErrorDialog(dataResult);
			}
			return;
		} else if (!dataResult.hasValidData(ParseProvider.AccountSummaryCampaignUpdateResult.class)) {
			displayErrorDialog(R.string.err_generic);
			return;
		}

		ParseProvider.AccountSummaryCampaignUpdateResult result = (ParseProvider.AccountSummaryCampaignUpdateResult) dataResult.getData();
		// Value for [in-app] is "native" or "url" or "cancel".
		if (result.type != null) {
			if (result.type.equalsIgnoreCase("native") && result.url != null && result.url.trim().length() > 0) {
				((ActivityMainScreenBase) getActivity()).openNativeScreenSync(result.url, vivaProfile);
			} else if (result.type.equalsIgnoreCase("url") && result.url != null && result.url.trim().length() > 0) {
				Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
				intent.putExtra("url", result.url);
				intent.putExtra("title", "");
				getActivity().startActivityForResult(intent, 2001);
			} else if(!result.type.equalsIgnoreCase("cancel")) {
                // If nothing happens and [Analytics] field is true, we should send a segment track for events.
                if(result.analytics && getContext() != null) {
                    Analytics.with(getContext()).track("AddOn Request Pop-Up Acknowledged");
                }
            }
		}

		if (result.message != null && result.message.length() > 0) {
			displayStcDialog(result.title, result.message, R.string.generic_ok);
		}
	}

	// endregion

	@Override
	protected void onInitializeListeners(Context context) {
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {

	}

	@Override
	protected void onSaveState(Bundle outState) {

	}

    /**
     * Draws the plan card for postpaid lines only; other types get the package card instead. Needs
     * a plan name and the home response, so an answer arriving before homeResult is drawn later by
     * loadData. Admin lines show the number inside the mp_account_summary_sub text. Each call that
     * reaches the end adds one to index.
     */
    private void displayMyPlan(ParseProvider.AccountSummaryReconnectLine currentLine) {
		if (!checkLayoutInflater() || viewMyPlan == null || currentLine.planName == null || currentLine.planName.isEmpty()) {
			return;
		}

			if (homeResult == null || homeResult.line == null) {
				return;
			}

			if (!homeResult.line.getServiceType().equals(StcLine.ServiceTypeEnum.POSTPAIDBB) && !homeResult.line.getServiceType().equals(StcLine.ServiceTypeEnum.POSTPAIDVOICE)) {
                displayMyPackage(currentLine);
                return;
			}

			viewMyPlan.setVisibility(View.VISIBLE);

			if (currentLine.iconCode != null && !currentLine.iconCode.isEmpty()) {
				((TextView) viewMyPlan.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(currentLine.iconCode));
			}

			((TextView) viewMyPlan.findViewById(R.id.txtTitle)).setText(currentLine.planName);
            if (currentLine.isAdminLine == 1) {
                String adminLineMsisdn = String.format(getString(R.string.mp_account_summary_sub), currentLine.msisdn);
                ((TextView) viewMyPlan.findViewById(R.id.txtSub)).setText(adminLineMsisdn);
            } else {
				((TextView) viewMyPlan.findViewById(R.id.txtSub)).setText(currentLine.msisdn);
            }
			viewMyPlan.findViewById(R.id.viewClick).setTag(currentLine);
            viewMyPlan.findViewById(R.id.viewClick).setOnClickListener(clickListenerMyPlan);
			index++;
	}

	/**
	 * Shows one of three package states: an active add-on with validity and remaining days, a
	 * non-active add-on without those values, or no recurring add-ons with a link to buy data and
	 * minutes add-ons.
	 */
	private void displayMyPackage(ParseProvider.AccountSummaryReconnectLine currentLine) {
		viewMyPackage.setVisibility(View.VISIBLE);
		viewMyPackage.findViewById(R.id.viewActiveSuspended).setVisibility(View.GONE);
		viewMyPackage.findViewById(R.id.viewNoRecurringAddons).setVisibility(View.GONE);
		viewMyPackage.findViewById(R.id.viewSuspended).setVisibility(View.GONE);

		if (currentLine.addon != null) {
			viewMyPackage.findViewById(R.id.txtViewAll).setVisibility(View.VISIBLE);
			viewMyPackage.findViewById(R.id.txtViewAll).setOnClickListener(clickListenerMyPlan);
            viewMyPackage.findViewById(R.id.txtBtnAct).setVisibility(View.VISIBLE);
            viewMyPackage.findViewById(R.id.clBtnAct).setOnClickListener(clickListenerMyPackage);

            if (currentLine.addon.status != null && currentLine.addon.status.equalsIgnoreCase("active")) {
				View viewActiveSuspended = viewMyPackage.findViewById(R.id.viewActiveSuspended);
				viewActiveSuspended.setVisibility(View.VISIBLE);

				if (currentLine.iconCode != null && !currentLine.iconCode.isEmpty()) {
					((TextView) viewActiveSuspended.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(Environment.getFontIconCode(currentLine.iconCode)));
				}
				viewActiveSuspended.findViewById(R.id.viewClick).setOnClickListener(clickListenerMyPackage);
				viewActiveSuspended.findViewById(R.id.clBtnAct).setOnClickListener(clickListenerMyPackage);
				((TextView) viewActiveSuspended.findViewById(R.id.txtTitle)).setText(currentLine.addon.title);
				viewActiveSuspended.findViewById(R.id.viewStatusActive).setVisibility(View.VISIBLE);
				viewActiveSuspended.findViewById(R.id.viewStatusSuspended).setVisibility(View.INVISIBLE);
				((TextView) viewActiveSuspended.findViewById(R.id.txtValidUntilValue)).setText(currentLine.addon.expiryDate);
				((TextView) viewActiveSuspended.findViewById(R.id.txtRemainingDaysValue)).setText(currentLine.addon.remainingDays);
			} else {
				View viewSuspended = viewMyPackage.findViewById(R.id.viewSuspended);

				if (currentLine.iconCode != null && !currentLine.iconCode.isEmpty()) {
					((TextView) viewSuspended.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(Environment.getFontIconCode(currentLine.iconCode)));
				}
				viewSuspended.findViewById(R.id.viewSuspension).findViewById(R.id.viewClick).setOnClickListener(clickListenerMyPackage);
                viewSuspended.findViewById(R.id.clBtnAct).setOnClickListener(clickListenerMyPackage);
				viewSuspended.findViewById(R.id.viewAddon).findViewById(R.id.viewClick).setOnClickListener(clickListenerMyPackage);
				viewSuspended.setVisibility(View.VISIBLE);
				((TextView) viewSuspended.findViewById(R.id.txtTitle)).setText(currentLine.addon.title);
				viewSuspended.findViewById(R.id.viewStatusActive).setVisibility(View.GONE);
				viewSuspended.findViewById(R.id.viewStatusSuspended).setVisibility(View.INVISIBLE);

				// Hide skeletons and their values.
                viewSuspended.findViewById(R.id.skeletonTxtValidUntil).setVisibility(View.GONE);
                viewSuspended.findViewById(R.id.skeletonTxtValidUntilValue).setVisibility(View.GONE);
                viewSuspended.findViewById(R.id.skeletonTxtRemainingDays).setVisibility(View.GONE);
                viewSuspended.findViewById(R.id.skeletonTxtRemainingDaysValue).setVisibility(View.GONE);
			}
		} else {
			viewMyPackage.findViewById(R.id.txtViewAll).setVisibility(View.GONE);
			viewMyPackage.findViewById(R.id.clNoRecurringAddons).setOnClickListener(clickListenerOpenDataAndMinutesAddons);
			viewMyPackage.findViewById(R.id.viewNoRecurringAddons).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the child position of the plan card when it is visible, else of the package card; if
	 * that card is not a child of llContent, the default is returned. viewMyPlan must not be null.
	 */
	private int getMyPlansViewPosition(int defaultPosition) {
			for (int i = 0; i < llContent.getChildCount(); i++) {
				if (llContent.getChildAt(i).equals(viewMyPlan.getVisibility() == View.VISIBLE ? viewMyPlan : viewMyPackage)) {
                    return i;
				}
			}
		return defaultPosition;
	}

	/**
	 * The base URL is the part before the question mark, here addonsavailable/dataminutes; its
	 * menu item is looked up and given the full URL with the recurring filter and line.
	 */
	private void openDataAndMinutesAddons() {
		if (getActivity() instanceof ActivityMainScreen) {
			String url = String.format("addonsavailable/dataminutes?filter=recurring&line=%s",
					(selectedLine == null) ? vivaProfile.getUsername() : selectedLine.getMsisdnStripped());
			String baseUrl = url.substring(0, (url.contains("?") ? url.indexOf("?") : url.length()));

			DrawerMenuItem item = getNativeMenuItem(baseUrl);
			item.setUrl(url, baseUrl);

			((ActivityMainScreen) getActivity()).openAvailableAddonsOnCategory(item);
		}
	}

	/**
	 * Uses the menu item matching the URL when one exists, otherwise a native item titled with the
	 * app name.
	 */
	private DrawerMenuItem getNativeMenuItem(String url) {
		DrawerMenuItem item = DataAccess.getInstance().getDrawerMenuItemByUrl(url);

		if (item == null) {
			item = new DrawerMenuItem();
			item.setIsNative(1);
			item.setText(getString(R.string.app_name));
			item.setUrl(url);
		}

		return item;
	}
}
