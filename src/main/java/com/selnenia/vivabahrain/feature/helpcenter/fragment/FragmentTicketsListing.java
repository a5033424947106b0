/*
 * Shows the support tickets of one tab of the track-cases screen as a vertical list of rows, and
 * opens a case screen when a row is tapped. Every entry point (onInitialize, refreshIfNeeded,
 * onRefreshNeeded, update) ends in loadData. loadData clears the rows and held lists, then fetches
 * all tickets from the host ActivityTrackCases on a worker thread. It narrows them with
 * filterTickets by the TAB argument and posts back to build one row per ticket through
 * getViewTicket. The host must be an ActivityTrackCases, since loadData casts to it unchecked, and
 * each row carries its SupportTicket as the view tag so one shared click listener can route taps.
 */
package com.selnenia.vivabahrain.feature.helpcenter.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.helpcenter.ActivityCase;
import com.selnenia.vivabahrain.feature.helpcenter.ActivityCaseMigration;
import com.selnenia.vivabahrain.feature.helpcenter.ActivityCaseTermination;
import com.selnenia.vivabahrain.feature.helpcenter.ActivityTrackCases;
import com.selnenia.vivabahrain.feature.helpcenter.model.SupportTicket;

import java.util.ArrayList;

public class FragmentTicketsListing extends FragmentBase {

	/**
	 * Tab label from the "TAB" argument, compared case-insensitively with the all, closed and
	 * in-progress label strings; left null without arguments, in which case filterTickets returns
	 * an empty list.
	 */
	private String						tab							= null;
	/**
	 * Tickets currently shown as rows; when the tab is the all tab this is the same list object as
	 * allSupportTickets.
	 */
	private ArrayList<SupportTicket>	supportTickets;

	/**
	 * Unfiltered result of the last load; both lists are nulled by clearData before each reload.
	 */
	private ArrayList<SupportTicket>	allSupportTickets;

	// layout
	private LinearLayout				llContentDetails			= null;
	private View						svTickets					= null;
	private LinearLayout				llTickets					= null;
	private View						viewNocontent				= null;

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroyView () {
		super.onDestroyView();
	}

	@Override
	protected void onInitialize (Bundle savedInstanceState) {
		// Views are looked up before loadData, because clearContent inside it uses llTickets and
		// svTickets.
		loadComponents();
		// don't animate the parent hierarchy on layout changes
		((ViewGroup) v.findViewById(R.id.llContentDetails)).getLayoutTransition().setAnimateParentHierarchy(false);

		// Read before loadData so the first filtering already sees the tab.
		Bundle arguments = getArguments();
		if (arguments != null) {
			tab = arguments.getString("TAB");
		}

		loadData();
	}

	@Override
	protected void onInitializeListeners (Context context) {
	}

	@Override
	protected int getContentView () {
		return R.layout.fragment_helpcenter_trackcases_listing;
	}

	@Override
	protected void onRestoreState (Bundle savedInstanceState) {

	}

	@Override
	protected void onSaveState (Bundle outState) {

	}

	@Override
	public boolean refreshIfNeeded (boolean force) {
		loadData();

		return true;
	}

	@Override
	protected void onRefreshNeeded () {
		loadData();
	}

	@Override
	public void update (Object... extras) {
		loadData();
	}

	private void loadComponents () {
		llContentDetails = v.findViewById(R.id.llContentDetails);
		svTickets = v.findViewById(R.id.svTickets);
		llTickets = v.findViewById(R.id.llTickets);
	}

	private void loadData () {
		// A detached fragment skips the reload, since the casts below would fail on a null
		// activity.
		if (getActivity() == null) {
			return;
		}

		// Old rows and lists are dropped first, so during the fetch only what showSkeletons adds
		// is on screen.
		clearContent();
		clearData();

		((ActivityTrackCases) getActivity()).removeMajorError();

		showSkeletons();

		// Captured on the UI thread because the worker cannot rely on getActivity staying
		// non-null.
		final ActivityTrackCases activity = (ActivityTrackCases) getActivity();
		new Thread(() -> {
			ArrayList<SupportTicket> allTickets = activity.loadSupportTickets();
			// A null result, or a fragment left meanwhile, leaves the cleared list as it is and
			// does not call displayData.
			if (allTickets == null || getActivity() == null) {
				return;
			}

			// Filtering also runs on the worker, leaving only view work for the UI thread.
			final ArrayList<SupportTicket> tickets = filterTickets(allTickets);

			handler.post(() -> {
				// Checked again on the UI thread because the fragment or its view may have gone
				// while the post was queued.
				if (getActivity() == null || isLayoutInflaterInvalid()) return;
				allSupportTickets = allTickets;
				supportTickets = tickets;

				displayData(supportTickets);
			});
		}).start();
	}

	private void displayData (ArrayList<SupportTicket> tickets) {
		// Only null leads to the no-content state; an empty list just adds no rows.
		if (tickets == null) {
			showNoContent();
		} else {
			for (SupportTicket ticket : tickets) {
				View ticketView = getViewTicket(ticket);

				llTickets.addView(ticketView);
			}
		}
	}

	private ArrayList<SupportTicket> filterTickets (ArrayList<SupportTicket> tickets) {
		// With the all tab the same list object is returned uncopied. Otherwise each lowercased
		// status maps to one tab, and statuses outside the five listed fall into neither. Example:
		// with the in-progress tab, statuses Open, Closed and Pending keep only the Open ticket.
		if (getString(R.string.helpcenter_trackcases_all).equalsIgnoreCase(tab)) {
			return tickets;
		} else {
			ArrayList<SupportTicket> filteredTickets = new ArrayList<>();
			for (SupportTicket ticket : tickets) {
				String status = ticket.getStatus().toLowerCase();
				switch (status) {
					case "completed":
					case "closed":
						if (getString(R.string.helpcenter_trackcases_closed).equalsIgnoreCase(tab)) {
							filteredTickets.add(ticket);
						}
						break;

					case "in progress":
					case "open":
					case "resolved":
						if (getString(R.string.helpcenter_trackcases_inprogress).equalsIgnoreCase(tab)) {
							filteredTickets.add(ticket);
						}
						break;
				}
			}
			return filteredTickets;
		}
	}

	/**
	 * Each list is emptied before its reference is dropped; with the all tab both fields hold one
	 * list, so the second clear finds it already empty.
	 */
	private void clearData () {
		if (supportTickets != null) {
			supportTickets.clear();
			supportTickets = null;
		}

		if (allSupportTickets != null) {
			allSupportTickets.clear();
			allSupportTickets = null;
		}
	}

	private void clearContent () {
		llTickets.removeAllViews();

		if (viewNocontent != null) {
			llContentDetails.removeView(viewNocontent);
			viewNocontent = null;
		}

		svTickets.setVisibility(View.VISIBLE);
	}

	private View getViewTicket (SupportTicket ticket) {
		// Inflated without a parent; llTickets supplies layout params when the row is added.
		View ticketView = getLayoutInflater().inflate(R.layout.item_helpcenter_ticket, null);

		// Text direction follows Environment.isRTL; without a context the layout's own direction
		// stays.
		if (getContext() != null) {
			ticketView.findViewById(R.id.txtTicketTitle).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
			ticketView.findViewById(R.id.txtTicketSubtitle).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
		}
		String title = String.format(getString(R.string.helpcenter_trackcases_case), ticket.getTroubleTicketID());
		((TextView) ticketView.findViewById(R.id.txtTicketTitle)).setText(title);

		// Termination wins over migration when both flags are set; only plain tickets show their
		// tier1 text.
		String tier1 = ticket.isTerminationTicket() ? getString(R.string.helpcenter_case_termination) : ticket.isMigrationTicket() ? getString(R.string.helpcenter_case_migration) : ticket.getTier1();
		((TextView) ticketView.findViewById(R.id.txtTicketSubtitle)).setText(tier1);

		// Queue name is compared case-insensitively; a null or any other queue gets the grey icon.
		if (ticket.getQueueName() != null && ticket.getQueueName().equalsIgnoreCase("digital_queue")) {
			((ImageView) ticketView.findViewById(R.id.ivTicketIcon)).setImageResource(R.drawable.icon_digitalticket);
		} else {
			((ImageView) ticketView.findViewById(R.id.ivTicketIcon)).setImageResource(R.drawable.ic_icon_hc_ticket_grey);
		}

		String status = ticket.getStatus().toLowerCase();

		// Only closed and in progress get a badge; completed, open and resolved tickets are listed
		// by filterTickets but show none.
		switch (status) {
			case "closed":
				ticketView.findViewById(R.id.txtTicketValue).setVisibility(View.VISIBLE);
				ticketView.findViewById(R.id.txtTicketValue).setBackgroundResource(R.drawable.state_ticket_green);
				((TextView) ticketView.findViewById(R.id.txtTicketValue)).setText(R.string.helpcenter_case_completed);
				break;

			case "in progress":
				ticketView.findViewById(R.id.txtTicketValue).setVisibility(View.VISIBLE);
				ticketView.findViewById(R.id.txtTicketValue).setBackgroundResource(R.drawable.state_ticket_purple);
				((TextView) ticketView.findViewById(R.id.txtTicketValue)).setText(R.string.helpcenter_case_inprogress);
				break;

			default:
				ticketView.findViewById(R.id.txtTicketValue).setVisibility(View.GONE);
		}

		// The tag lets the shared clickListenerTicket recover the ticket without a listener per
		// row.
		ticketView.setTag(ticket);
		ticketView.setOnClickListener(clickListenerTicket);

		return ticketView;
	}

	private final View.OnClickListener clickListenerTicket = (v) -> onTicketClick((SupportTicket) v.getTag());

	private void onTicketClick (SupportTicket ticket) {
		// Unlike loadData, the host type is checked here, so a tap after detaching does nothing.
		if (!(getActivity() instanceof ActivityTrackCases)) return;

		Intent intent;
		// Termination and migration screens get account details from the host, and migration also
		// gets the target plan title and benefits; every screen gets the ticket under
		// "SupportTicket".
		if (ticket.isTerminationTicket()) {
			intent = new Intent(getActivity(), ActivityCaseTermination.class);
			intent.putExtra("MSISDN", ((ActivityTrackCases) getActivity()).getMsisdn());
			intent.putExtra("USERNAME", ((ActivityTrackCases) getActivity()).getUserName());
			intent.putExtra("SERVICE_PLAN", ((ActivityTrackCases) getActivity()).getServicePlan());
		} else if (ticket.isMigrationTicket()) {
			intent = new Intent(getActivity(), ActivityCaseMigration.class);
			intent.putExtra("MSISDN", ((ActivityTrackCases) getActivity()).getMsisdn());
			intent.putExtra("USERNAME", ((ActivityTrackCases) getActivity()).getUserName());
			intent.putExtra("SERVICE_PLAN", ((ActivityTrackCases) getActivity()).getServicePlan());
			intent.putExtra("MIGRATE_PLAN_TITLE", ((ActivityTrackCases) getActivity()).getMigratePlanTitle());
			intent.putParcelableArrayListExtra("MIGRATE_PLAN_BENEFITS", ((ActivityTrackCases) getActivity()).getMigratePlanBenefits());
		} else {
			intent = new Intent(getActivity(), ActivityCase.class);
		}
		intent.putExtra("SupportTicket", ticket);

		// Started from the activity, so the result is delivered to the activity's
		// onActivityResult, not to this fragment's.
		getActivity().startActivityForResult(intent, 2057);
	}

	private void showSkeletons () {
	}

	private void showNoContent () {
	}
}
