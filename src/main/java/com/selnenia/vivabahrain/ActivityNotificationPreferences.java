/*
 * Shows the user's push-notification preferences as grouped switches, and turns each switch change
 * into a local enable or disable call plus a queued server update. loadPreferences shows progress
 * and fetches the list from DataAccess on a new thread. It then posts back through handler to
 * rebuild llPreferences: each parent entry starts a group view, and the entries after it become
 * switch rows inside that group. Flipping a switch runs checkedChangeListener, which reads the
 * NotificationPreference from the switch's tag, so each row is tagged before its listener is
 * attached. AdapterPreferences renders the same preference type as headers and rows from one
 * layout, and also logs analytics for a few titles.
 */
package com.selnenia.vivabahrain;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.NotificationPreference;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.lib.Worker;
import com.selnenia.vivabahrain.lib.WorkerFunnel;

import java.util.ArrayList;

public class ActivityNotificationPreferences extends ActionBarActivityBase
{
	private LinearLayout llPreferences = null;
	
	/**
	 * Shared by both toggle listeners, which add a Worker here that calls updateServerToken
	 * instead of calling it directly inside the click handler.
	 */
	private WorkerFunnel funnel = new WorkerFunnel(1);
	
	/**
	 * Handles the switches built by loadPreferences. The key sent to DataAccess is the category
	 * prefixed with "not-", so category "offers" becomes "not-offers". The local change is made
	 * first and the server update is queued after it.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			final NotificationPreference preference = (NotificationPreference)buttonView.getTag();
			// the profile's list, which updateServerToken sends, holds this same object
			preference.setEnabled(isChecked);
			
			// Both branches queue the same updateServerToken(null, 3) call; only the local enable
			// or disable call differs.
			if (isChecked)
			{
				DataAccess.getInstance().enableNotificationPreference("not-"+preference.getCategory());
				funnel.addWorker(new Worker(new Worker.IThreadFunction()
				{
					@Override
					public Object doWork()
					{
						DataAccess.getInstance().updateServerToken(null, 3);
						return null;
					}
				}));
			}
			else
			{
				DataAccess.getInstance().disableNotificationPreference("not-"+preference.getCategory());
				funnel.addWorker(new Worker(new Worker.IThreadFunction()
				{
					@Override
					public Object doWork()
					{
						DataAccess.getInstance().updateServerToken(null, 3);
						return null;
					}
				}));
			}
		}
	};
	
	@Override
	protected void onSaveState(Bundle savedInstanceState)
	{
	
	}
	
	@Override
	protected void onRestoreState(Bundle savedInstanceState)
	{
	
	}
	
	@Override
	protected void onCreate()
	{
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setToolbarTitle(R.string.settings_pushnotifications);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
		
		llPreferences = findViewById(R.id.llPreferences);
		
		loadPreferences();
	}
	
	@Override
	protected int getContentView()
	{
		return R.layout.activity_notificationpreferences;
	}
	
	@Override
	public void goBack()
	{
	
	}
	
	private void loadPreferences()
	{
		// The matching hideProgress runs inside the posted runnable, so it happens on the success
		// path and on both error paths.
		displayProgress();
		// The fetch runs on a plain thread, and every view change is posted through handler rather
		// than done on this thread.
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final DataResult result = DataAccess.getInstance().getNotificationPreferences();
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						hideProgress();
						// Clears rows from any earlier load so the rebuilt groups are not stacked
						// under old ones.
						llPreferences.removeAllViews();
						
						if (result.getCode() == DataResult.DATACODE.SUCCESS) {
							if (result.getData() != null && result.getData() instanceof ParseProvider.NotificationPreferences) {
								ParseProvider.NotificationPreferences preferences = (ParseProvider.NotificationPreferences) result.getData();
								// view is the current group and pref is the last row added to it,
								// and together they drive the margins. For example, with [A, a1,
								// a2, B, b1], adding a2 gives a1 a small bottom margin and adding
								// B gives group A a larger one. a2, b1 and B keep none, so only
								// gaps between siblings are widened.
								View view = null;
								View pref = null;
								for (int i = 0; i < preferences.list.size(); i++) {
									NotificationPreference preference = preferences.list.get(i);
									if (preference.isParent()) {
										// The cast holds because a view added to llPreferences
										// without params gets LinearLayout params generated by
										// that LinearLayout.
										if (view != null)
											((LinearLayout.LayoutParams) view.getLayoutParams()).bottomMargin = (int)getResources().getDimension(R.dimen.generic_padding_10);
										
										view = getLayoutInflater().inflate(R.layout.listitem_notificationpreference, null);
										TextView txtHeaderTitle = view.findViewById(R.id.txtHeaderTitle);
										txtHeaderTitle.setText(preference.getTitle());
										
										llPreferences.addView(view);
										
										// Reset so the first row of the new group does not add a
										// margin to the last row of the previous group.
										pref = null;
									}
									else {
										// A row that comes before any parent entry has no group to
										// go into and is skipped.
										if (view != null) {
											// The cast relies on rlPreference sitting inside a
											// RelativeLayout in the item layout.
											if (pref != null)
												((RelativeLayout.LayoutParams) pref.findViewById(R.id.rlPreference).getLayoutParams()).bottomMargin = (int)getResources().getDimension(R.dimen.generic_padding_2);
											
											pref = getLayoutInflater().inflate(R.layout.listitem_notificationpreferenceitem, null);
											TextView txtPreferenceTitle = pref.findViewById(R.id.txtPreferenceTitle);
											TextView txtPreferenceSubtitle = pref.findViewById(R.id.txtPreferenceSubtitle);
											SwitchCompat swPreference = pref.findViewById(R.id.swPreference);
											
											txtPreferenceTitle.setText(preference.getTitle());
											txtPreferenceSubtitle.setText(preference.getDetails());
											
											// The listener is detached while the initial state is
											// set, so loading fires no enable or disable calls and
											// no server updates. The tag is set before the
											// listener is reattached because the listener reads
											// it.
											swPreference.setOnCheckedChangeListener(null);
											if (preference.isEnabled())
												swPreference.setChecked(true);
											else
												swPreference.setChecked(false);
											swPreference.setTag(preference);
											
											swPreference.setOnCheckedChangeListener(checkedChangeListener);
											
											LinearLayout llItems = view.findViewById(R.id.llItems);
											llItems.addView(pref);
										}
									}
								}
							}
							else {
								// A success whose data is null or of another type is reported as a
								// generic error.
								displayErrorSnackBar(R.string.err_generic);
							}
						}
						else {
							displayErrorSnackBar(result, -1, null);
						}
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Reads items from the list given to its constructor, not from ArrayAdapter's own storage, so
	 * getCount and getItem follow that list.
	 */
	private class AdapterPreferences extends ArrayAdapter<NotificationPreference>
	{
		private LayoutInflater inflater = null;
		private ArrayList<NotificationPreference> list = null;
		
		/**
		 * Follows the same enable or disable and queued-update flow as the activity's listener. It
		 * also logs a switch_click event when the title equals billing, add-ons or offers,
		 * ignoring case; other titles log nothing.
		 */
		private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				final NotificationPreference preference = (NotificationPreference)buttonView.getTag();
				
				if (preference.getTitle().compareToIgnoreCase("billing") == 0)
					logFirebaseSwitchClickEvent("Services Messages - Billing");
				else if (preference.getTitle().compareToIgnoreCase("add-ons") == 0)
					logFirebaseSwitchClickEvent("Services Messages - Add-ons");
				else if (preference.getTitle().compareToIgnoreCase("offers") == 0)
					logFirebaseSwitchClickEvent("Promotional Messages - Offers");
				
				if (isChecked)
				{
					DataAccess.getInstance().enableNotificationPreference("not-"+preference.getCategory());
					funnel.addWorker(new Worker(new Worker.IThreadFunction()
					{
						@Override
						public Object doWork()
						{
							DataAccess.getInstance().updateServerToken(null, 3);
							return null;
						}
					}));
				}
				else
				{
					DataAccess.getInstance().disableNotificationPreference("not-"+preference.getCategory());
					funnel.addWorker(new Worker(new Worker.IThreadFunction()
					{
						@Override
						public Object doWork()
						{
							DataAccess.getInstance().updateServerToken(null, 3);
							return null;
						}
					}));
				}
			}
		};
		
		public AdapterPreferences(Context context, ArrayList<NotificationPreference> list)
		{
			super(context, R.layout.listitem_notificationpreference);
			this.list = list;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			NotificationPreference pref = getItem(position);
			
			// A recycled view is reused as it is, so each branch sets the visibility of both
			// sections to undo what the previous item left.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.listitem_notificationpreference, null);
			
			View rlHeader = convertView.findViewById(R.id.rlHeader);
			View rlPreference = convertView.findViewById(R.id.rlPreference);
			
			if (pref.isParent())
			{
				rlHeader.setVisibility(View.VISIBLE);
				rlPreference.setVisibility(View.GONE);
				
				TextView txtHeaderTitle = convertView.findViewById(R.id.txtHeaderTitle);
				TextView txtHeaderSubtitle = convertView.findViewById(R.id.txtHeaderSubtitle);

				txtHeaderTitle.setText(pref.getTitle());
				txtHeaderSubtitle.setText(pref.getDetails());
		    }
		    else
			{
				rlHeader.setVisibility(View.GONE);
				rlPreference.setVisibility(View.VISIBLE);
				
				TextView txtPreferenceTitle = convertView.findViewById(R.id.txtPreferenceTitle);
				TextView txtPreferenceSubtitle = convertView.findViewById(R.id.txtPreferenceSubtitle);
				Switch swPreference = convertView.findViewById(R.id.swPreference);
				
				txtPreferenceTitle.setText(pref.getTitle());
				txtPreferenceSubtitle.setText(pref.getDetails());
				
				// Detached first so that setChecked on a recycled row does not fire the listener
				// while the tag still holds the previous row's preference.
				swPreference.setOnCheckedChangeListener(null);
				if (pref.isEnabled())
					swPreference.setChecked(true);
				else
					swPreference.setChecked(false);
				swPreference.setTag(pref);
				
				swPreference.setOnCheckedChangeListener(checkedChangeListener);
		    }
			
			return convertView;
		}
		
		@Override
		public NotificationPreference getItem(int position)
		{
			return list.get(position);
		}
		
		@Override
		public int getCount()
		{
			return list.size();
		}
	}

	/**
	 * Sends a switch_click event to firebaseAnalytics with a fixed category and action and the
	 * given label.
	 */
	private void logFirebaseSwitchClickEvent(String label) {
		Bundle bundle = new Bundle();
		bundle.putString("event_category", "Push Notification");
		bundle.putString("event_action", "Information - Switch on/off");
		bundle.putString("event_label", label);
		firebaseAnalytics.logEvent("switch_click", bundle);
	}
}
