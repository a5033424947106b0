/*
 * Lets the user pick up to five phone contacts and send them invitations. On creation it sets up
 * the toolbar, list and send button, and loads contacts only if READ_CONTACTS is already granted;
 * otherwise loading waits for the permission callback. A worker thread streams contact batches,
 * and each batch is posted to the UI thread and added to the adapter. Tapping a row toggles a
 * contact; selected contacts get a chip in a strip above the list, keyed by raw id in
 * mapSelectedViews, and the running count is kept in the send button's tag. Sending serialises the
 * chips' contacts to JSON on another thread and finishes with an intent to the success screen.
 */
package com.selnenia.vivabahrain;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.internal.view.SupportMenuItem;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Contact;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.lib.Size;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class ActivityContacts extends ActionBarActivityBase 
{

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // 3000 is the request code passed in checkContactsAccessPermission; any other code is
        // handed to the base class untouched.
        if (requestCode != 3000)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return ;
        }

        // An empty result array counts as a denial, so the error dialog is shown rather than
        // loading.
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED )
        {
            // OK to pull contacts!
            loadContacts(null);
        }
        else
            displayVivaErrorDialog(getString(R.string.invitefriend_title),
                    getString(R.string.invitefriend_err_permission),
                    R.string.generic_ok,
                    true);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
	
	/**
	 * The strip holding the selected-contact chips; whenever it is shown or hidden, the list's top
	 * padding is changed with it so the first rows are never covered.
	 */
	private View svSelectedContacts = null;
	private LinearLayout llSelected = null;
	private ListView lstContacts = null;
	private Size sizePicture = null;

	@Override
	protected void onCreate() 
	{

		Toolbar mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		setToolbarTitle(R.string.invitefriend_contacts_invite);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mToolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

		svSelectedContacts = findViewById(R.id.svSelected);
		llSelected = findViewById(R.id.llSelected);
		// Height of the selected strip, used as the list's top padding while the strip is visible.
		listViewPaddingTop = (int)getResources().getDimension(R.dimen.invitefriend_contacts_selectedview_size);

		lstContacts = findViewById(R.id.lstContacts);
		lstContacts.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			// The anchor row moves only when a threshold is crossed, which gives hysteresis: the
			// strip hides after moving more than 3 rows down and reappears after more than 5 rows
			// up. Example: anchor 10, first visible 14 hides it and the anchor becomes 14;
			// scrolling back to 8 gives -6, so it shows again.
			private int mLastFirstVisibleItem;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) 
			{
				// Scrolling down: hide the selected contacts strip
				if(firstVisibleItem - mLastFirstVisibleItem > 3)  
				{
					svSelectedContacts.setVisibility(View.GONE);
					lstContacts.setPadding(0, 0, 0, 0);
					mLastFirstVisibleItem = firstVisibleItem;  
				}  

				// Scrolling up: show it again if anything is selected
				if(firstVisibleItem - mLastFirstVisibleItem < -5)  
				{  
					// Scrolling up does not bring back an empty strip.
					if (mapSelectedViews.size() > 0)
					{
						svSelectedContacts.setVisibility(View.VISIBLE);
						lstContacts.setPadding(0, listViewPaddingTop, 0, 0);
					}
					mLastFirstVisibleItem = firstVisibleItem;  
				}  				
			}  
		});

		float fPictureSize = getResources().getDimension(R.dimen.invitefriend_contacts_picture_size); 
		// One square size, used as the cache lookup size for thumbnails in both list rows and
		// chips.
		sizePicture = new Size((int)fPictureSize, (int)fPictureSize);

		btnDone = findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				sendInvites();
			}
		});

        // Check if we have permission to read contacts
        if (checkContactsAccessPermission())
            loadContacts(null);
	}

	/**
	 * Nothing is written here, so selections and the filter are not kept when the activity is
	 * recreated.
	 */
	@Override
	protected void onSaveState(Bundle outState) 
	{
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) 
	{
	}


	@Override
	public void goBack() {
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_contacts;
	}
	
	private SearchView searchView = null;
	private SupportMenuItem menuItemFilter = null;
	private Button btnDone = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.mnu_invitecontacts, menu);
		// The filter item stays hidden until the first batch has created the adapter; onCompleted
		// makes it visible. If the menu is built after the contacts arrive, the adapter already
		// exists and the item stays visible.
		menuItemFilter = (SupportMenuItem)menu.findItem(R.id.action_filter);
		setupSearchView(menuItemFilter);
		if (lstContacts.getAdapter() == null)
			menuItemFilter.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		// Consumed here so the base class does not act on it; the search view opens as the item's
		// action view.
		if (id == R.id.action_filter)
			return true;

		return super.onOptionsItemSelected(item);
	}

	public void setupSearchView(SupportMenuItem searchMenuItem) 
	{

		// If the item has no action view, the hint and listeners are skipped and filtering is
		// unavailable.
		searchView =	 (SearchView) searchMenuItem.getActionView();

		String strHint = getResources().getString(R.string.invitefriend_contacts_filter_hint);


		if (searchView != null) 
		{
			searchView.setQueryHint(strHint);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String newText) {
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					return false;
				}
			});

			searchView.setOnSearchClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});

			// SearchView keeps one query listener, so this replaces the one set above; both
			// submitting and each keystroke refilter the list.
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
			{
				@Override
				public boolean onQueryTextSubmit(String newText) 
				{
					filterContacts(newText);
					// Returning false leaves the default submit behaviour to the SearchView.
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText) 
				{
					filterContacts(newText);
					return false;
				}
			});

			searchView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
		}
	}

	private boolean checkContactsAccessPermission()
	{
        // Check for permissions.
        int result= ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        // When permission is missing, the request goes out and the caller gets false, so loading
        // happens later in onRequestPermissionsResult.
        if (result != PackageManager.PERMISSION_GRANTED)
        {
			// Request permissions.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS }, 3000);
            return false;
        }

        return true;
    }

	/**
	 * Builds the list of device account names that look like email addresses and passes it to the
	 * contacts query; returns an empty list when no account matches.
	 */
	private ArrayList<String> getEmailAccounts()
	{
		ArrayList<String> listEmails = new ArrayList<>();
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts  = AccountManager.get(this).getAccounts();

		for (Account account : accounts)
		{
			// Accounts whose name is not an email address are skipped.
			if (emailPattern.matcher(account.name).matches())
			{
				listEmails.add(account.name);
			}
		}
		return listEmails;
	}
	
	private void filterContacts(String filter)
	{
		// Typing before the first batch arrives does nothing, because no adapter exists yet.
		if (lstContacts.getAdapter() != null)
			((AdapterContacts)lstContacts.getAdapter()).filter(filter);
	}
	
	private void loadContacts(final String filter)
	{

		displayProgress();
		// The contacts query runs off the UI thread; every callback is posted through handler
		// because it touches views. getPhoneContacts reports batches, then either onCompleted or
		// onError.
		Thread myThread = new Thread(new Runnable() 
		{
			@Override
			public void run() {
				DataAccess.getInstance().getPhoneContacts(getContentResolver(), getEmailAccounts(), new DataAccess.IContactsRetriever()
				{
					@Override
					public void onContactsBatchReady(final ArrayList<Contact> listContacts)
					{
						handler.post(new Runnable() 
						{
							@Override
							public void run() 
							{
								try
								{
									AdapterContacts adapter = null;
									// The first batch creates and sets the adapter, and later
									// batches are appended; any exception during the update is
									// swallowed.
									if (lstContacts.getAdapter() != null)
									{
										adapter = (AdapterContacts)lstContacts.getAdapter();
										adapter.addContacts(listContacts);
									}
									else
									{
										adapter = new AdapterContacts(ActivityContacts.this, listContacts);
										lstContacts.setAdapter(adapter);
									}
								}
								catch (Exception e)
								{
								}
							}
						});
					}

					@Override
					public void onCompleted()
					{
						handler.post(new Runnable() 
						{
							@Override
							public void run() 
							{
								hideProgress();
								// The menu may not exist yet; in that case onCreateOptionsMenu
								// sees the adapter and leaves the item visible.
								if (menuItemFilter != null)
									menuItemFilter.setVisible(true);

							}
						});
					}

					@Override
					public void onError(int getErrorCode)
					{
						handler.post(new Runnable() 
						{
							@Override
							public void run() 
							{
								hideProgress();
								// The error code is not used; one generic message is shown.
								displayErrorDialog(R.string.err_generic);
							}
						});
					}
				});
			}
		});
		myThread.start();
	}
	
	/**
	 * Maps a contact's raw id to its chip view in llSelected, and each chip's tag holds its
	 * Contact. Its size decides whether the strip is shown, and it is the source sendInvites reads
	 * from.
	 */
	private HashMap<Integer, View> mapSelectedViews = new HashMap<>();
	private int listViewPaddingTop = 0;
	
	/**
	 * Keeps two lists: list holds every loaded contact and listToShow holds the filtered subset.
	 * getItem and getCount read listToShow, so ArrayAdapter's own storage stays empty, and the
	 * layout given to super is not used because getView inflates its own row.
	 */
	private class AdapterContacts extends ArrayAdapter<Contact> 
	{
		private LayoutInflater inflater = null;
		private ArrayList<Contact> listToShow = null;
		private ArrayList<Contact> list = null;

        public AdapterContacts(Context context, ArrayList<Contact> listContacts)
        {
			super(context, R.layout.listitem_notificationpreference);
			list = listContacts;
			// A shallow copy: both lists share the same Contact objects, so a selection flag set
			// through one is seen through the other.
			listToShow = (ArrayList<Contact>)listContacts.clone();
			inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) 
		{
			final Contact contact = getItem(position);
			
			View rowView = convertView;
			// Rows are recycled, so each field below is set again on every call; otherwise a
			// reused row would keep another contact's picture or check mark.
			if (rowView == null)
				rowView = inflater.inflate(R.layout.listitem_contact, null);
			
			final ImageView ivPicture = rowView.findViewById(R.id.ivPicture);
			// getView compares this tag with the contact when a loaded bitmap arrives, so a row
			// recycled in the meantime is not given the wrong picture.
			ivPicture.setTag(contact);
            final ImageView ivPictureBorder = rowView.findViewById(R.id.ivPictureBorder);
			TextView txtName = rowView.findViewById(R.id.txtName);
			TextView txtSub = rowView.findViewById(R.id.txtSub);
			ImageView ivContactSelect = rowView.findViewById(R.id.ivContactSelect);
			View llClicker = rowView.findViewById(R.id.llClicker);
			llClicker.setTag(contact);
			llClicker.setOnClickListener(clickListenerContactSelect);

			// Picture order: an embedded blob first, then a thumbnail cached in memory by URL,
			// then an asynchronous load from the file path, and otherwise the no-picture border.
			if (contact.getBlob() != null)
            {
                try
                {
                    ivPictureBorder.setImageResource(R.drawable.border_contact);
                    Bitmap bmp = BitmapFactory.decodeByteArray(contact.getBlob(), 0, contact.getBlob().length);
                    ivPicture.setImageBitmap(bmp);
                }
                catch (Exception e)
                {
                }
            }
            else
            {
                // OK, we don't have a builtin picture. Maybe we have a picuri though
                if (contact.getPicUrl() != null && contact.getPicUrl().length() > 0)
                {
                    ivPictureBorder.setImageResource(R.drawable.border_contact);

                    // See if we have it in our memory...
                    Bitmap bmpContact = DataAccess.getInstance().getImageFromMemory(contact.getPicUrl(), sizePicture, ImageCacheProvider.IMAGETYPE.THUMBNAIL);
                    if (bmpContact == null)
                    {
                        // Cleared first so a recycled row does not show the old picture while the
                        // new one loads.
                        ivPicture.setImageBitmap(null);
                        // Get the image bitmap from the file path.
                        DataAccess.getInstance().getImageFromFilePath(contact.getPicUrl(), sizePicture, true, ImageCacheProvider.IMAGETYPE.THUMBNAIL, new DataAccess.IBitmapFetcher() {
                            @Override
                            public void onBitmapReady(final Bitmap bmp) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reference comparison: the bitmap is applied only if the
                                        // row still shows this same Contact object.
                                        if (ivPicture.getTag() == contact)
                                            ivPicture.setImageBitmap(bmp);
                                    }
                                });
                            }
                        });
                    }
                    else
                        ivPicture.setImageBitmap(bmpContact);
                }
                else
                {
                    ivPicture.setImageBitmap(null);
                    ivPictureBorder.setImageResource(R.drawable.border_contact_nopic);
                }
            }

			txtName.setText(contact.getName());
			if (contact.hasPhoneNumber())
			{
				// Joins all numbers with commas, e.g. two numbers give "111, 222".
				StringBuffer sb = new StringBuffer();
				for (Contact.PhoneNumber number : contact.getPhoneNumbers())
				{
					if (sb.length() > 0)
						sb.append(", ");
					sb.append(number.number);
				}
				txtSub.setText(sb.toString());
			}
			else
				txtSub.setText("");
			
			// The check mark comes from the flag stored on the Contact, so it survives scrolling
			// and filtering.
			if (contact.isSelected())
				ivContactSelect.setImageResource(R.drawable.check_on_purple);
			else
				ivContactSelect.setImageResource(R.drawable.check_off_purple);
			
			return rowView;
		}
		
		@Override
		public Contact getItem(int position)
		{
			return listToShow.get(position);
		}
		
		@Override
		public int getCount() 
		{
			return listToShow.size();
		}
		
		/**
		 * Case-insensitive prefix match on the name: "jo" matches "John Smith" but not "Mary
		 * Jones". A null or empty filter restores the full list as a fresh copy.
		 */
		private void filter(String filter)
		{
			listToShow.clear();
			if (filter != null && filter.length() > 0)
			{
				for (Contact contact : list)
				{
					if (contact.getName().toLowerCase().startsWith(filter.toLowerCase()))
						listToShow.add(contact);
				}
			}
			else
				listToShow = (ArrayList<Contact>)list.clone();

			notifyDataSetChanged();
		}
		
		/**
		 * A chip tap flips the contact's flag, which for a chip means clearing it, then removes
		 * the chip and lowers the count.
		 */
		private final View.OnClickListener clickListenerRemoveContact = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Contact contact = (Contact)v.getTag();
				contact.setSelected(!contact.isSelected());
				notifyDataSetChanged();
				unselectContact(contact);
			}
		};
		
		private final View.OnClickListener clickListenerContactSelect = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The count comes from the send button's tag, which is null until the first
				// selection.
				final Contact contact = (Contact)v.getTag();

				int selectedCount = 0;
				if (btnDone.getTag() != null)
					selectedCount = (int)(Integer)btnDone.getTag();

				// At 5 selected, only deselection goes through. Example: with 5 chosen, tapping an
				// unchecked row does nothing, while tapping a checked one removes it.
				if (selectedCount < 5 || contact.isSelected()) //Limit selected contacts to 5
				{
					// The flag is flipped before a number is chosen, so the row shows as checked
					// while the dialog is open; cancelling flips it back.
					contact.setSelected(!contact.isSelected());
					notifyDataSetChanged();
					
					if (contact.isSelected() == false)
					{
						unselectContact(contact);
						if (mapSelectedViews.size() == 0)
						{
							svSelectedContacts.setVisibility(View.GONE);
							lstContacts.setPadding(0, 0, 0, 0);
						}
					}
					else
					{
						ArrayList<Contact.PhoneNumber> listNumbers = contact.getPhoneNumbers();
						// With several numbers the user picks one, and the chosen string is
						// wrapped in a new PhoneNumber to become the selected number.
						if (listNumbers.size()>1)
						{
							String[] arrNumbers = new String[listNumbers.size()];
							int index =0;
							for (Contact.PhoneNumber phoneNumber : listNumbers) 
								arrNumbers[index++] = phoneNumber.number;

							displayNumbersDialog(arrNumbers, new IPickDialogListener() 
							{
								@Override
								public void onOK(Object result) 
								{
									Contact.PhoneNumber number = contact.new PhoneNumber();
									number.number = (String)result;
									contact.setSelectedPhoneNumber(number);

									selectContact(contact);
									if (mapSelectedViews.size() > 0)
									{
										svSelectedContacts.setVisibility(View.VISIBLE);
										lstContacts.setPadding(0, listViewPaddingTop, 0, 0);
									}
								}

								@Override
								public void onCancel() 
								{
									// Dismissing the dialog without a choice reverts the earlier
									// toggle, and no chip is added.
									contact.setSelected(!contact.isSelected()); // Un-select
									notifyDataSetChanged();
								}
							});
						}
						else
						{
							// With a single number it is taken without asking. With none, the
							// contact is left unselected.
							if (listNumbers.isEmpty())
							{
								contact.setSelected(false);
								notifyDataSetChanged();
								return;
							}
							// Exactly one number: it is used without asking.
							contact.setSelectedPhoneNumber(contact.getPhoneNumbers().get(0));

							selectContact(contact);
							if (mapSelectedViews.size() > 0)
							{
								svSelectedContacts.setVisibility(View.VISIBLE);
								lstContacts.setPadding(0, listViewPaddingTop, 0, 0);
							}

						}
					}
				}
			}
		};
		
		/**
		 * Removes the contact's chip, lowers the count in the button tag and its label, and hides
		 * the strip at zero. If the contact has no chip, the count is left as it is.
		 */
		private void unselectContact(Contact contact)
		{
			if (mapSelectedViews.containsKey(contact.getRawID()))
			{
				View viewToRemove = mapSelectedViews.get(contact.getRawID());
				llSelected.removeView(viewToRemove);
				mapSelectedViews.remove((Integer)contact.getRawID());
				if (btnDone.getTag() != null)
				{
					int selectedCount = ((Integer)btnDone.getTag()) - 1;
					btnDone.setText(getString(R.string.invitefriend_contacts_sendinvites) + " (" + selectedCount + ")");
                    btnDone.setTag(selectedCount);
                    if (selectedCount == 0)
                    {
                        svSelectedContacts.setVisibility(View.GONE);
                        lstContacts.setPadding(0, 0, 0, 0);
                    }
				}

			}
		}
		
		/**
		 * Adds a chip at index 0, so the newest appears first. If the raw id already has a chip,
		 * the old one is removed after the new one is added. The count and button label are then
		 * raised by one.
		 */
		private void selectContact(Contact contact)
		{
			int selectedCount = 0;
			if (btnDone.getTag() != null)
				selectedCount = (int)(Integer)btnDone.getTag();

			if (selectedCount < 5) //Limit selected contacts to 5
			{
				View viewSelected = inflater.inflate(R.layout.view_selectedcontact, llSelected, false);
				llSelected.addView(viewSelected, 0);
				viewSelected.setTag(contact);
				
				if (mapSelectedViews.containsKey(contact.getRawID()))
				{
					View viewToRemove = mapSelectedViews.get(contact.getRawID());
					llSelected.removeView(viewToRemove);
					mapSelectedViews.remove((Integer)contact.getRawID());
				}

				mapSelectedViews.put(contact.getRawID(), viewSelected);

				TextView txtName = viewSelected.findViewById(R.id.txtName);
				final ImageView ivPic = viewSelected.findViewById(R.id.ivPic);
                final ImageView ivPicBorder = viewSelected.findViewById(R.id.ivPicBorder);
				View llClicker = viewSelected.findViewById(R.id.llClicker);

				// Load picture
				if (contact.getPicUrl() != null && contact.getPicUrl().length() > 0)
				{
					ivPicBorder.setImageResource(R.drawable.border_contact_selected);

					// See if we have it in our memory...
					Bitmap bmpContact = DataAccess.getInstance().getImageFromMemory(contact.getPicUrl(), sizePicture, ImageCacheProvider.IMAGETYPE.THUMBNAIL);
					if (bmpContact == null)
					{
						// Get the image bitmap from the file path.
						DataAccess.getInstance().getImageFromFilePath(contact.getPicUrl(), sizePicture, true, ImageCacheProvider.IMAGETYPE.THUMBNAIL, new DataAccess.IBitmapFetcher() {
							@Override
							public void onBitmapReady(final Bitmap bmp) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Chips are not recycled, so the bitmap is applied without
										// a tag check.
										ivPic.setImageBitmap(bmp);
									}
								});
							}
						});
					}
					else
						ivPic.setImageBitmap(bmpContact);
				}
				else
				{
					ivPic.setImageBitmap(null);
                    ivPicBorder.setImageResource(R.drawable.border_contact_selected_nopic);
				}

				txtName.setText(contact.getName());
				llClicker.setTag(contact);
				llClicker.setOnClickListener(clickListenerRemoveContact);
				selectedCount++;
				btnDone.setText(getString(R.string.invitefriend_contacts_sendinvites) + " (" + selectedCount + ")");
				btnDone.setTag(selectedCount);
			}
		}
		
		/**
		 * Each batch goes into both lists without checking the current filter; the next filter
		 * call rebuilds listToShow.
		 */
		private void addContacts(ArrayList<Contact> listContacts)
		{
			for (Contact contact : listContacts)
			{
				listToShow.add(contact);
				list.add(contact);
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Shows the numbers as a pick list. Tapping one passes that string to onOK; cancelling
		 * with back or an outside tap calls onCancel, while a normal dismiss after a pick does
		 * not.
		 */
		private void displayNumbersDialog(final String[] items, final IPickDialogListener listener)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityContacts.this);
			builder.setItems(items, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					if (listener != null)
						listener.onOK(items[which]);
					
					dialog.dismiss();
				}
			});
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (listener != null)
						listener.onCancel();
				}
			});
			
			builder.show();
		}
	}
	
	/**
	 * Nothing is sent with no selection. The list is disabled until the result comes back, and the
	 * selection is copied before the send thread starts.
	 */
	private void sendInvites()
	{
		if (mapSelectedViews.size() <= 0)
			return ;

		lstContacts.setEnabled(false);
		
		displayProgress();
		final HashMap<Integer, View> mapToSend = new HashMap<>(mapSelectedViews);
		Thread myThread = new Thread(() ->
        {
            // Each chip's tag supplies the Contact; a contact whose toJSONObject throws is left
            // out of the request.
            JSONArray jsonArray = new JSONArray();
            for (Map.Entry<Integer,View> entry : mapToSend.entrySet())
            {
                View v = entry.getValue();
                Contact c = (Contact)v.getTag();
                try
                {
                    jsonArray.put(c.toJSONObject());
                }
                catch (Exception e)
                {

                }
            }
            // A blocking call, which is why it runs on the worker thread; the result is then
            // handled on the UI thread.
            final DataResult result =
                    DataAccess.getInstance().sendInvitesNative(jsonArray.toString(), true);

            handler.post(() ->
            {
                hideProgress();
                lstContacts.setEnabled(true);
                // API errors show their own message, auth errors show nothing here, and other
                // failures get a snackbar. The list is enabled again in every case.
                if (result.failed())
                {
                    if (result.failedWithApiError())
                        displayApiError(result.getApiError());
                    else if (!result.isAuthError())
                        displayErrorSnackBar(result, -1, null);
                }
                else
                {
                    // A success without InvitedFriendsData is treated as a generic error, and the
                    // activity stays open.
                    if (!result.hasValidData(ParseProvider.InvitedFriendsData.class))
                    {
                        displayErrorSnackBar(R.string.err_generic);
                        return;
                    }
                    ParseProvider.InvitedFriendsData data = (ParseProvider.InvitedFriendsData)result.getData();

                    // The invited list and a success flag go to the success screen, and this
                    // activity finishes with that intent.
                    Intent intent = new Intent(this, ActivityContactsInvitedSuccess.class);
                    intent.putParcelableArrayListExtra("ContactInvitedLIST",data.invitedList );
                    intent.putExtra("SUCCESS", 1);
                    finishWithIntent(intent);
                }
            });
		});
		myThread.start();
	}

	/**
	 * Callback for the number picker: onOK receives the chosen item as an Object, a String here,
	 * and onCancel runs when the dialog is dismissed without a choice.
	 */
	public interface IPickDialogListener 
	{
		void onOK(Object oData);
		void onCancel();
	}
}
