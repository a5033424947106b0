package com.selnenia.vivabahrain.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.ActivitySTCWebView;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.ActivityMainScreenBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.StcPopup;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.promisepay.ActivityPpLines;
import com.selnenia.vivabahrain.lib.LinearLayoutSwipeToRemove;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Date;

public class FragmentSTCAccountSummary extends FragmentBase {

	private SwipeRefreshLayout swipeToRefresh = null;
	private LinearLayout llContent = null;
	private View viewErrorMajor = null;
	private View rlContainer = null;
	private TextView txtHello = null;
	private TextView txtMyBalance = null;
	private TextView txtHelloShadow = null;
	private TextView txtMyBalanceShadow = null;
    private View clExpand = null;
    private View llLineInfo = null;
    private View llLineTitleSpacing = null;
    private ImageView ivLineExpandArrowDown = null;
    private View ivLineExpandArrow = null;
    private View llSeperatorLineExpand = null;
	private LinearLayout llButtonsCta = null;
	private View txtViewLineDetails;
    private View viewReconnectLine = null;
    private View viewMyPlan = null;
    private View viewMyPackage = null;
    private View ivFamilyPlan = null;

	private StcLine selectedLine = null;

	private ParseProvider.AccountSummaryHomeResult homeResult = null;
	private ParseProvider.AccountSummaryHomeResult homeResultUpdated = null;
    private LinearLayoutSwipeToRemove viewAppUpdate = null;

    // Clicks.

    private final OnSingleClickListener clickListenerReconnectLine = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onReconnectLineClick();
        }
    };

    private final OnSingleClickListener clickListenerMyPlan = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onMyPlanClick((ParseProvider.AccountSummaryReconnectLine) view.getTag());
        }
    };

    private final View.OnClickListener clickListenerLineStatusExpand = v -> lineStatusExpandClick();
    private final View.OnClickListener clickListenerOpenDataAndMinutesAddons = v -> openDataAndMinutesAddons();

    private final OnSingleClickListener clickListenerMyPackage = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            myPackageClick();
        }
    };

    private final View.OnClickListener clickListenerAuto = v -> autoClicked();


    // Flows.

    private void moveFloatingBarUp() {
		ivFamilyPlan.setVisibility(View.INVISIBLE);
		txtHello.setVisibility(View.GONE);
		v.findViewById(R.id.viewStatusNudge).setVisibility(View.GONE);
		v.findViewById(R.id.viewStatusNudgeGhost).setVisibility(View.GONE);
		txtMyBalance.setVisibility(View.INVISIBLE);
		// The selector keeps its space (INVISIBLE) only when there is more than one line.
		// Otherwise it is removed entirely.
		v.findViewById(R.id.txtSelect).setVisibility((homeResult == null || homeResult.lines.size() <= 1) ? View.GONE : View.INVISIBLE);
		txtHelloShadow.setVisibility(View.GONE);
		txtMyBalanceShadow.setVisibility(View.GONE);
        llLineTitleSpacing.setVisibility(View.GONE);
        llLineInfo.setVisibility(View.GONE);
        ivLineExpandArrowDown.setVisibility(View.GONE);
		txtViewLineDetails.setVisibility(View.GONE);
        llSeperatorLineExpand.setVisibility(View.GONE);
        // The listener is cleared so the arrow does nothing while collapsed. moveFloatingBarDown
        // reattaches it.
        ivLineExpandArrow.setOnClickListener(null);
        clExpand.setVisibility(View.GONE);
		llButtonsCta.setVisibility(View.GONE);
	}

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
		// The family plan icon is read from homeResultUpdated, not homeResult.
		ivFamilyPlan.setVisibility((homeResultUpdated != null && homeResultUpdated.familyPlan) ? View.VISIBLE : View.INVISIBLE);
		// The expand arrow and line details appear only for lines that are not prepaid. A prepaid
		// line gets just the CTA buttons, and without a line neither appears.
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

	private void displayMajorError() {
		llContent.setVisibility(View.GONE);
		// The content is hidden on every call, but the error view is inflated and added only once.
		// A second call finds viewErrorMajor set and returns.
		if (!checkLayoutInflater() || viewErrorMajor != null)
			return;

        Analytics.with(getContext()).track("Loading Error", new Properties().putValue("Error Name", "AccountSummary_Load_Error"));
		// The view is added as the last child so it draws above the other children of the
		// RelativeLayout. Its layout params exist only after addView, which is why they are cast
		// and resized afterwards.
		viewErrorMajor = getLayoutInflater().inflate(R.layout.view_error_major, null);
		((RelativeLayout)rlContainer).addView(viewErrorMajor, ((RelativeLayout)rlContainer).getChildCount());
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewErrorMajor.getLayoutParams();
		layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		viewErrorMajor.setLayoutParams(layoutParams);
	}

	private void removeMajorError() {
		if (llContent != null) {
			llContent.setVisibility(View.VISIBLE);
		} else {
			// When llContent is null the views were never created, so there is nothing to restore
			// or remove.
			return;
		}
		if (viewErrorMajor != null) {
			((RelativeLayout) rlContainer).removeView(viewErrorMajor);
			viewErrorMajor = null;
		}
	}

	private String getSingleErrorMessage(ParseProvider.APIError apiError) {
		if (apiError.errorBody != null)
			return apiError.errorBody;
		else if (apiError.mapErrors == null || apiError.mapErrors.isEmpty()) {
			if (apiError.errorTitle != null) {
				return apiError.errorTitle;
			}
		}
		// Precedence is errorBody, then errorTitle (only when mapErrors is null or empty), then
		// the value of the first key in mapErrors. That key is first in the map's own iteration
		// order.
		return apiError.mapErrors.get(apiError.mapErrors.keySet().toArray()[0]);
	}

	private boolean checkLayoutInflater() {
		boolean layoutInflaterAvailable = false;

		// getLayoutInflater can throw when the fragment has no host, so any exception is treated
		// as "no inflater available".
		try {
			if (getLayoutInflater() != null)
				layoutInflaterAvailable = true;
		} catch (Exception ignored) {
		}

		return layoutInflaterAvailable;
	}

	private void setNoAutoCta() {
		v.findViewById(R.id.btnLineStatusAuto).setVisibility(View.GONE);
		v.findViewById(R.id.btnLineStatus).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		((LinearLayout.LayoutParams)v.findViewById(R.id.btnLineStatus).getLayoutParams()).setMarginEnd(0);
		v.findViewById(R.id.btnLineStatusAuto).setOnClickListener(null);
	}

	private void setAutoCta() {
		// The extra button appears only for an admin profile on a postpaid line. homeResult.line
		// must be non-null here.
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

	private void checkVersionUpdate() {
		if (getContext() == null) {
			return;
		}

		// On staging the banner is shown without asking the Play update service.
		if (Environment.STAGING) {
			displayViewAppUpdate();
			return;
		}

		AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getContext());

		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
			// Only UPDATE_AVAILABLE shows the banner. Every other availability state is ignored.
			if (appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
				return;
			}

			displayViewAppUpdate();
		});
	}

    private void displayViewAppUpdate() {
        if (getViewAppUpdate() == null) {
            return;
        }

        swipeToRefresh.setEnabled(false);
        viewAppUpdate.setVisibility(View.VISIBLE);
        // The timestamp tags this display. The delayed callbacks below act only while the tag
        // still matches, so calling this again restarts the 5-second countdown and the earlier
        // thread's hide is skipped.
        long tempTag = (new Date().getTime());
        viewAppUpdate.setTag(tempTag);
        // Posting with zero delay defers this to a later pass of the handler's queue rather than
        // running it inline. The status bar colour changes only when the host is an
        // ActionBarActivityBase.
        handler.postDelayed(() -> {
            if (((long)viewAppUpdate.getTag()) == tempTag) {
                viewAppUpdate.findViewById(R.id.txtAppUpdate).setVisibility(View.VISIBLE);
            }
            if(getActivity() == null || !(getActivity() instanceof ActionBarActivityBase)){
                return;
            }
            ActionBarActivityBase currentActivity = (ActionBarActivityBase) getActivity();
            currentActivity.changeTemporaryStatusBarColor(R.color.colortext, true);
        }, 0);
        // The wait runs off the main thread and the hide is posted back through the handler. If
        // the sleep is interrupted, the banner hides early, but only if no newer display has
        // replaced the tag.
        new Thread(() -> {
            try {
                Thread.sleep(5000); //Hide the message after 5 seconds
            } catch (Exception ignored) {}
            handler.post(() -> {
                if (((long)viewAppUpdate.getTag()) == tempTag) {
                    hideViewAppUpdate();
                }
            });
        }).start();
    }

    private void hideViewAppUpdate() {
        if (getViewAppUpdate() == null) {
            return;
        }

        viewAppUpdate.slideAndDisappear();

        if(getActivity()==null || !(getActivity() instanceof ActionBarActivityBase)){
            return;
        }
    }

    private void openReconnectLine() {
        ((Button) viewReconnectLine.findViewById(R.id.btnReconnect)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        viewReconnectLine.findViewById(R.id.pbReconnectLoading).setVisibility(View.GONE);
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityPpLines.class);
        // The activity, not this fragment, starts the screen, so the result is delivered to the
        // activity's onActivityResult.
        getActivity().startActivityForResult(intent, 2174);
    }

    private void displayReconnectLine() {
        if (getContext() == null || viewReconnectLine == null) {
            return;
        }
        Analytics.with(getContext()).track("P2P - Nudge Viewed");
        viewReconnectLine.setVisibility(View.VISIBLE);
        viewReconnectLine.findViewById(R.id.btnReconnect).setOnClickListener(clickListenerReconnectLine);
        // index is incremented here and in displayMyPlan each time one of those cards is shown.
        index++;
    }

	// REGION - Popup

	private class AdapterPopups extends PagerAdapter {
		ArrayList<StcPopup> popups;

		public AdapterPopups(ArrayList<StcPopup> popups) {
			this.popups = popups;
		}

		@Override
		public int getCount() {
			return popups.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
		    final StcPopup popup = popups.get(position);
		    View view = LayoutInflater.from(getContext()).inflate(R.layout.acct_summary_item_multipopup, container, false);
		    populatePopup(view, popup);
			container.addView(view);
			return view;
		}

		@Override
		public float getPageWidth(int position) {
			// Each page takes the full width of the pager.
			return 1.0f;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity is the correct match.
			return (view == object);
		}
	}

	private class PopupsOnPageChangeListener implements ViewPager.OnPageChangeListener {
		private ArrayList<ImageView> ivPointers;
		private PopupsOnPageChangeListener(ArrayList<ImageView> ivPointers) {
			this.ivPointers = ivPointers;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Only the two pages next to the selection are reset to grey, which covers moving one
			// page at a time. ivPointers needs one entry per popup page.
			if (position - 1 >= 0) {
				ivPointers.get(position - 1).setImageResource(R.drawable.square_grey);
			}
			if (position + 1 < ivPointers.size()) {
				ivPointers.get(position + 1).setImageResource(R.drawable.square_grey);
			}
			ivPointers.get(position).setImageResource(R.drawable.square_white);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	private void processUpdateCampaignResult(DataResult dataResult) {
		// Checks run in order: detached fragment, failed call (API error or generic), then wrong
		// data type. Only a valid AccountSummaryCampaignUpdateResult reaches the type handling.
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
			// "native" and "url" act only when the url is non-blank. Otherwise they fall into the
			// last branch, which may send the analytics event.
			if (result.type.equalsIgnoreCase("native") && result.url != null && result.url.trim().length() > 0) {
				((ActivityMainScreenBase) getActivity()).openNativeScreenSync(result.url, vivaProfile);
			} else if (result.type.equalsIgnoreCase("url") && result.url != null && result.url.trim().length() > 0) {
				Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
				intent.putExtra("url", result.url);
				intent.putExtra("title", "");
				// The web view opens with an empty title, and the result goes to the activity.
				getActivity().startActivityForResult(intent, 2001);
			} else if(!result.type.equalsIgnoreCase("cancel")) {
                // If nothing happens and [Analytics] field is true, we should send a segment track for events.
                if(result.analytics && getContext() != null) {
                    Analytics.with(getContext()).track("AddOn Request Pop-Up Acknowledged");
                }
            }
		}

		// The message dialog is independent of the type, so it can appear even after a screen has
		// been opened.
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
	private int index = 0;

    private void displayMyPlan(ParseProvider.AccountSummaryReconnectLine currentLine) {
		// With a missing or empty planName, neither the plan card nor the package card is shown.
		if (!checkLayoutInflater() || viewMyPlan == null || currentLine.planName == null || currentLine.planName.isEmpty()) {
			return;
		}

			if (homeResult == null || homeResult.line == null) {
				return;
			}

			// Only postpaid broadband and voice lines get the plan card. Every other service type
			// is routed to the package card instead.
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
                // Admin lines show the msisdn inside the formatted string. Other lines show the
                // bare msisdn.
                String adminLineMsisdn = String.format(getString(R.string.mp_account_summary_sub), currentLine.msisdn);
                ((TextView) viewMyPlan.findViewById(R.id.txtSub)).setText(adminLineMsisdn);
            } else {
				((TextView) viewMyPlan.findViewById(R.id.txtSub)).setText(currentLine.msisdn);
            }
			// The line is stored as the tag because clickListenerMyPlan reads it back with
			// view.getTag() and casts it to AccountSummaryReconnectLine.
			viewMyPlan.findViewById(R.id.viewClick).setTag(currentLine);
            viewMyPlan.findViewById(R.id.viewClick).setOnClickListener(clickListenerMyPlan);
			index++;
	}

	private void displayMyPackage(ParseProvider.AccountSummaryReconnectLine currentLine) {
		// All three sub-views are hidden first so that a repeated call shows only the branch
		// chosen below.
		viewMyPackage.setVisibility(View.VISIBLE);
		viewMyPackage.findViewById(R.id.viewActiveSuspended).setVisibility(View.GONE);
		viewMyPackage.findViewById(R.id.viewNoRecurringAddons).setVisibility(View.GONE);
		viewMyPackage.findViewById(R.id.viewSuspended).setVisibility(View.GONE);

		if (currentLine.addon != null) {
			viewMyPackage.findViewById(R.id.txtViewAll).setVisibility(View.VISIBLE);
			viewMyPackage.findViewById(R.id.txtViewAll).setOnClickListener(clickListenerMyPlan);
            viewMyPackage.findViewById(R.id.txtBtnAct).setVisibility(View.VISIBLE);
            viewMyPackage.findViewById(R.id.clBtnAct).setOnClickListener(clickListenerMyPackage);

            // The status match ignores case. Any other value, including null, falls through to the
            // suspended layout.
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
			// With no addon, the card offers the recurring data and minutes addons instead of a
			// view-all link.
			viewMyPackage.findViewById(R.id.txtViewAll).setVisibility(View.GONE);
			viewMyPackage.findViewById(R.id.clNoRecurringAddons).setOnClickListener(clickListenerOpenDataAndMinutesAddons);
			viewMyPackage.findViewById(R.id.viewNoRecurringAddons).setVisibility(View.VISIBLE);
		}
	}

	private int getMyPlansViewPosition(int defaultPosition) {
			for (int i = 0; i < llContent.getChildCount(); i++) {
				// This looks for whichever card is visible: the plan card if it is visible,
				// otherwise the package card. It returns defaultPosition when that card is not a
				// child of llContent.
				if (llContent.getChildAt(i).equals(viewMyPlan.getVisibility() == View.VISIBLE ? viewMyPlan : viewMyPackage)) {
                    return i;
				}
			}
		return defaultPosition;
	}

	private void openDataAndMinutesAddons() {
		if (getActivity() instanceof ActivityMainScreen) {
			String url = String.format("addonsavailable/dataminutes?filter=recurring&line=%s",
					(selectedLine == null) ? vivaProfile.getUsername() : selectedLine.getMsisdnStripped());
			// The query string is removed to get the menu key. For example,
			// "addonsavailable/dataminutes?filter=recurring&line=X" becomes
			// "addonsavailable/dataminutes".
			String baseUrl = url.substring(0, (url.contains("?") ? url.indexOf("?") : url.length()));

			DrawerMenuItem item = getNativeMenuItem(baseUrl);
			item.setUrl(url, baseUrl);

			((ActivityMainScreen) getActivity()).openAvailableAddonsOnCategory(item);
		}
	}

	private DrawerMenuItem getNativeMenuItem(String url) {
		DrawerMenuItem item = DataAccess.getInstance().getDrawerMenuItemByUrl(url);

		// When no drawer entry matches the url, a native item titled with the app name is built so
		// the caller always gets a non-null item.
		if (item == null) {
			item = new DrawerMenuItem();
			item.setIsNative(1);
			item.setText(getString(R.string.app_name));
			item.setUrl(url);
		}

		return item;
	}
}
