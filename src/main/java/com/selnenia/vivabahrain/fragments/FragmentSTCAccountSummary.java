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

public class FragmentSTCAccountSummary extends FragmentBase {

	/**
	 * Zero means the first staleness check in refreshIfNeeded always counts as stale, since now
	 * minus 0 is far above 900000 ms.
	 */
	private long lastCallTimeMs = 0;
	/**
	 * Zero means the first swipe is never throttled.
	 */
	private long lastswipeToRefresh = 0;

	private ImageView ivNotifications;
	private View ivWow = null;
	private View ivFamilyPlan = null;
	private SwipeRefreshLayout swipeToRefresh = null;
	private NestedScrollView svContent = null;
	private LinearLayout llContent = null;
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
	private View clSpace = null;
	private View llSeperatorLineExpand = null;
	private View llLineTitleSpacing = null;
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
	private View viewMultiPopups = null;
	private View viewSinglePopup = null;
	private LinearLayout viewBottomBanners = null;
	private View viewNotification = null;
	private View viewNudge = null;

	private SkeletonLayout skeletonLineStatus = null;
	private SkeletonLayout skeletonheader = null;

	private StcLine selectedLine = null;
	private ParseProvider.AccountSummaryHomeResult homeResult = null;
	private ParseProvider.AccountSummaryHomeResult homeResultUpdated = null;
	private ArrayList<StcBanner> banners = null;
	private ParseProvider.EshopHomeResult eshopHomeResult = null;
	private ParseProvider.InboxResult inboxResult = null;
	private long msisdnsCallKey = 0;
	private long campaignsCallKey = 0;
	private long benefitsCallKey = 0;
	private long achievementsCallKey = 0;
	private long shopDevicesCallKey = 0;
	private long offersCallKey = 0;
	private long tvAndStreamingCallKey = 0;
	private int spaceHeight = -1;
	private int spaceHeightWithExpandableLine = -1;
	private LinearLayoutSwipeToRemove viewAppUpdate = null;

	private ParseProvider.AccountSummaryReconnectLine accountSummaryLineReconnection = null;
	private boolean floatingUp = true;

	/**
	 * Hysteresis for the floating bar. It moves up once scrolling down reaches 300 px, and moves
	 * back only when scrolling up brings it to 150 px or less. The 150 px gap stops it from
	 * flipping at one boundary. The floatingUp flag makes sure each move is posted once per
	 * crossing, not on every scroll event.
	 */
	private final NestedScrollView.OnScrollChangeListener scrollChangeListener = (view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
		// Scrolling up: bring the floating bar back down near the top
		if (oldScrollY > scrollY) {
			if ((!floatingUp) && (scrollY <= 150)) {
				floatingUp = true;
				// Posted to the handler so the move runs after this scroll callback returns.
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

	private final OnSingleClickListener clickListenerReconnectLine = new OnSingleClickListener() {
		@Override
		public void onPerformClick(View view) {
			FragmentSTCAccountSummary.this.onReconnectLineClick();
		}
	};
	private final OnSingleClickListener clickListenerMyPlan = new OnSingleClickListener() {
		@Override
		public void onPerformClick(View view) {
			// The clicked view's tag must be an AccountSummaryReconnectLine or null. Any other
			// type throws ClassCastException.
			FragmentSTCAccountSummary.this.onMyPlanClick((ParseProvider.AccountSummaryReconnectLine) view.getTag());
		}
	};
	private final OnSingleClickListener clickListenerNotifcations = new OnSingleClickListener() {
		@Override
		public void onPerformClick(View view) {
			// The icon switches to the unread drawable before the notifications screen opens.
			FragmentSTCAccountSummary.this.ivNotifications.setImageResource(R.drawable.notifications_unread);
			FragmentSTCAccountSummary.this.onNotificationsClick();
		}
	};
	/**
	 * The tracked number is the displayed text with "973" put in front, so "12345678" is sent as
	 * "97312345678".
	 */
	private final View.OnClickListener clickListenerShowLines = view -> {
		showSheetSelectLines();
		// Analytics.with needs a Context, so tracking is skipped once the fragment is detached.
		// The line sheet is still shown.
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
	 * The tag-based listeners below cast the view tag to the type each handler expects. Whoever
	 * sets those tags must store a matching type, or the click throws ClassCastException.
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
	public final View.OnClickListener clickListenerNudge = view -> openNudge((Nudge) view.getTag());
	private final View.OnClickListener clickListenerNudges = view -> openNudges((ArrayList) view.getTag());
	private final View.OnClickListener clickListenerTvAndStreamingItem = view -> shahidVipClicked();
	private final View.OnClickListener clickListenerMerchant = view -> merchantClicked((Merchant) view.getTag());
	private final View.OnClickListener clickListenerViewAllMerchants = view -> viewAllMerchantsClicked();
	private final View.OnClickListener clickListenerViewRoamingPayg = view -> viewRoamingPaygClicked();
	private final View.OnClickListener clickListenerAddon = view -> addonClicked((AccountSummaryAddon) view.getTag());
	private int index = 0;
	private boolean isLoading = false;

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		// The toolbar title is set only when the host activity is an ActionBarActivityBase.
		if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
			((ActionBarActivityBase) getActivity()).setToolbarTitle(R.string.nav_home);
		}

		// Must run before the refresh listener is set, because swipeToRefresh and the other views
		// are only assigned inside loadComponents.
		loadComponents();

		swipeToRefresh.setOnRefreshListener(() -> {
			// Swipes less than 15000 ms (15 s) apart are ignored. A swipe also does nothing while
			// the major error view is shown, since that state is reloaded through refreshIfNeeded.
			if (((new Date().getTime()) - lastswipeToRefresh) < 15000) {
				// Refreshed too recently...
				// Ignore it and finish refreshing...
			} else if (viewErrorMajor != null) {
				// Error already is shown...
			} else {
				// Start loading...
				lastswipeToRefresh = new Date().getTime();
				FragmentSTCAccountSummary.this.loadData(true);
			}
			// Runs on every branch, so the spinner always stops even when the swipe was ignored.
			swipeToRefresh.setRefreshing(false);
		});
		// The first load is not forced. Only a swipe passes true.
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

		// A reload happens when it is forced, when the error view is up, or when the data is
		// stale. Staleness alone passes false to loadData. The return value tells the caller
		// whether a reload started.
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
		// These two request codes are handled here and never reach super. They always return, even
		// when there is no data or the flag is missing.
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
	 * Binds the views and attaches their listeners. Every other method that touches these fields
	 * depends on this having run first.
	 */
	private void loadComponents() {
		ivNotifications = v.findViewById(R.id.ivNotifications);
		ivNotifications.setOnClickListener(clickListenerNotifcations);
		ivFamilyPlan =  v.findViewById(R.id.ivFamilyPlan);
		// INVISIBLE keeps the family plan icon's space in the layout, while the wow icon below is
		// GONE and takes no space.
		ivFamilyPlan.setVisibility(View.INVISIBLE);
		ivWow = v.findViewById(R.id.ivWow); ivWow.setVisibility(View.GONE);
		swipeToRefresh =  v.findViewById(R.id.swiperefresh);
		// Needs an attached context, because getContext() is passed straight to
		// ContextCompat.getColor.
		swipeToRefresh.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.colorPrimary), ContextCompat.getColor(getContext(),R.color.colorwhite),
				ContextCompat.getColor(getContext(),R.color.colorPrimary));

		rlContainer = v.findViewById(R.id.rlContainer);

		svContent =  v.findViewById(R.id.svContent);
		svContent.setOnScrollChangeListener(scrollChangeListener);
		llContent =  v.findViewById(R.id.llContent);
		// The llContent layout must already carry a LayoutTransition, or this call throws.
		// Enabling CHANGING also animates size changes of children, not only adding and removing
		// them.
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
		svPostpaidBill =  v.findViewById(R.id.svPostpaidBill);
		svPostpaidBill.setVisibility(View.GONE);
		btnLineStatus =  v.findViewById(R.id.btnLineStatus);
		llButtonsCta =  v.findViewById(R.id.llButtonsCta);
		skeletonLineStatus = v.findViewById(R.id.skeletonLineStatus);
		skeletonheader = v.findViewById(R.id.skeletonheader);
	}

	/**
	 * Only valid after loadComponents, since ivNotifications is null until then.
	 */
	public void showUnreadNotifications() {
		ivNotifications.setImageResource(R.drawable.notifications_unread);
	}
}
