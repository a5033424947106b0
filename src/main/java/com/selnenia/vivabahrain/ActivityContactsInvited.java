/*
 * Shows the user's sent friend invitations as a list whose rows can expand. onCreate sets up the
 * toolbar, the list and the invite-more button, then calls loadInvited. loadInvited fetches the
 * invites on a background thread and posts the result back through the inherited handler. There,
 * errors are shown, or an AdapterInvited is built over the fetched InvitedFriendsData. For each
 * row the adapter picks incentive texts by service type and styles the row by invite state.
 * Tapping an accepted or pending row slides its details panel open or shut, and the invite-more
 * button leaves for ActivityContacts.
 */
package com.selnenia.vivabahrain;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.ContactInvited;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.lib.ExpandAnimation;

/**
 * Displays list of friends that have been invited
 */
public class ActivityContactsInvited extends ActionBarActivityBase  {

    /**
     * Found in onCreate; it gets its adapter only when loadInvited succeeds with a non-empty list.
     */
    private ListView lstInvited = null;
    private Button btnInviteMoreFriends = null;


    /**
     * Page basics
     */

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate() {
        // The toolbar must be installed before getSupportActionBar is used below, since that call
        // returns the bar set here.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.invitefriend_contacts_invited);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

        lstInvited = findViewById(R.id.lstInvited);
        // With APPEARING enabled, views added to the list animate as they appear.
        LayoutTransition lt = new LayoutTransition();
        lstInvited.setLayoutTransition(lt);
        lt.enableTransitionType(LayoutTransition.APPEARING);

        // The layout's btnDone view serves as the invite-more button.
        btnInviteMoreFriends = findViewById(R.id.btnDone);
        btnInviteMoreFriends.setOnClickListener(clickListenerInviteMoreFriends);

        // Every branch calls loadInvited, so the list is always fetched fresh and the
        // ContactInvitedLIST extra is only tested, never read.
        if (getIntent() != null) {
            if (getIntent().hasExtra("ContactInvitedLIST")) {
                loadInvited();
            }
            else {
                loadInvited();
            }
        }
        else
        {
            loadInvited();
        }
    }

    protected int getContentView() {
        return R.layout.activity_contacts_invited;
    }

    public void goBack() {

    }

    protected void onRestoreState(Bundle savedInstanceState) {

    }

    protected void onSaveState(Bundle outState) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter
     */

    private class AdapterInvited extends ArrayAdapter<ContactInvited> {

        /**
         * Set once in the constructor and shared by every row bind.
         */
        private LayoutInflater inflater = null;
        private ParseProvider.InvitedFriendsData data = null;
        /**
         * getDimension gives pixels as a float, and the cast truncates it. marginTopDetails is
         * negated for the collapsed top margin of the details panel and is also passed to
         * ExpandAnimation.
         */
        int marginTopDetails = (int) getResources().getDimension(R.dimen.invitefriend_contactinvited_details_margintop);
        /**
         * These two margins are applied only to rows shown in the not-sent state; every other bind
         * resets them to zero.
         */
        int marginBottomError = (int) getResources().getDimension(R.dimen.invitefriend_contactinvited_error_marginbottom);
        int marginTopError = (int) getResources().getDimension(R.dimen.invitefriend_contactinvited_error_margintop);

        /**
         * No list is handed to ArrayAdapter. getItem and getCount are overridden to read
         * data.invitedList, so rows always come from the fetched data rather than the adapter's
         * own storage.
         */
        public AdapterInvited(Context context, ParseProvider.InvitedFriendsData data) {
            super (context, R.layout.listitem_contactinvited);
            this.data = data;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Uses this class's getItem override, so position indexes data.invitedList directly.
            ContactInvited contactInvited = getItem(position);
            View rowView = convertView;
            // A recycled row keeps whatever state its last bind left, which is why the steps below
            // reset margins, visibility and listeners each time.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.listitem_contactinvited, null, false);
            }

            View llClicker = rowView.findViewById(R.id.llClicker);
            TextView txtNumber = rowView.findViewById(R.id.txtNumber);
            TextView txtStatus = rowView.findViewById(R.id.txtStatus);
            View clState = rowView.findViewById(R.id.clState);
            TextView txtState = rowView.findViewById(R.id.txtState);
            TextView txtError = rowView.findViewById(R.id.txtError);

            ImageView ivExpand = rowView.findViewById(R.id.ivExpand);

            LinearLayout llDetails = rowView.findViewById(R.id.llDetails);

            View myIncentive = rowView.findViewById(R.id.myIncentive);
            View friendIncentive = rowView.findViewById(R.id.friendIncentive);

            TextView myIncentiveTitle = myIncentive.findViewById(R.id.txtIncentiveTitle);
            TextView friendIncentiveTitle = friendIncentive.findViewById(R.id.txtIncentiveTitle);

            // Only the friend's incentive gets an icon set here; the user's incentive keeps the
            // one from the layout.
            ImageView ivFriendIcon = friendIncentive.findViewById(R.id.ivIncentive);
            ivFriendIcon.setImageResource(R.drawable.invitefriend_incentive_friendgift);

            TextView myIncentiveText = myIncentive.findViewById(R.id.txtIncentive);
            TextView friendIncentiveText = friendIncentive.findViewById(R.id.txtIncentive);

            // Sender incentive depends on the logged in account's service type
            if(data.loggedInAccountServiceType== DataAccess.SERVICETYPE.PREPAID) {
                myIncentiveText.setText(data.offer.prepaidSenderShort);
            }
            else {
                myIncentiveText.setText(data.offer.postpaidSenderShort);
            }

            // The recipient text follows the invited contact's service type, separately from the
            // sender's.
            if(contactInvited.getServiceType()==DataAccess.SERVICETYPE.PREPAID) {
                friendIncentiveText.setText(data.offer.prepaidRecipientShort);
            }
            else {
                friendIncentiveText.setText(data.offer.postpaidRecipientShort);
            }

            // Each bind collapses the details panel. If marginTopDetails were 120 px, the top
            // margin becomes -120 and the arrow points down, even for a recycled row that was left
            // expanded.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) llDetails.getLayoutParams();
            lp.topMargin= -marginTopDetails;
            llDetails.setLayoutParams(lp);
            ivExpand.setImageResource(R.drawable.arrowdown_gray);

            // ok for when rows recycle
            llDetails.setTag(ivExpand);
            // Through this tag chain the single shared listener reaches the clicked row's panel
            // and arrow without knowing its position.
            llClicker.setTag(llDetails);
            llClicker.setOnClickListener(clickListenerContactInvited);

            // Hidden with zero margins by default; only the not-sent branch shows it.
            txtError.setVisibility(View.INVISIBLE);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) txtError.getLayoutParams();
            layoutParams.bottomMargin = 0;
            layoutParams.topMargin = 0;
            txtError.setLayoutParams(layoutParams);

            // Shows the selected number without its first three characters.
            txtNumber.setText(contactInvited.getContact().getSelectedPhoneNumber().number.substring(3));

            // Arrow and status are made visible first because the expired and other branches hide
            // them again.
            ivExpand.setVisibility(View.VISIBLE);
            txtStatus.setVisibility(View.VISIBLE);
            // Accepted rows show the accepted date in a green state box, with past-tense incentive
            // titles.
            if (contactInvited.getState() == ContactInvited.STATE.ACCEPTED) {
                txtStatus.setText(String.format(getString(R.string.invitefriend_invited_accepted), contactInvited.getDateAccepted()));
                clState.setBackgroundResource(R.drawable.boxinvitefriendstate_green);
                txtState.setText(R.string.invitefriend_invited_state_accepted);
                myIncentiveTitle.setText(R.string.invitefriend_invited_youreceived);
                friendIncentiveTitle.setText(R.string.invitefriend_invited_yourfriendreceived);
            }
            else if (contactInvited.getState() == ContactInvited.STATE.EXPIRED) {
                // Expired rows lose the arrow and the click handler, so their details cannot be
                // opened.
                ivExpand.setVisibility(View.GONE);
                txtStatus.setText(String.format(getString(R.string.invitefriend_invited_expired), contactInvited.getDateExpire()));
                clState.setBackgroundResource(R.drawable.boxinvitefriendstate_red);
                txtState.setText(R.string.invitefriend_invited_state_expired);
                llClicker.setOnClickListener(null);
            }
            else if (contactInvited.getState() == ContactInvited.STATE.PENDING) {
                // Pending rows keep the click handler and use future-tense incentive titles, with
                // the expiry date.
                txtStatus.setText(String.format(getString(R.string.invitefriend_invited_expires), contactInvited.getDateExpire()));
                clState.setBackgroundResource(R.drawable.boxinvitefriendstate_yellow);
                txtState.setText(R.string.invitefriend_invited_state_pending);
                myIncentiveTitle.setText(R.string.invitefriend_invited_youwillreceive);
                friendIncentiveTitle.setText(R.string.invitefriend_invited_yourfriendwillreceive);
            }
            else {
                // Any other state shows as not sent: no arrow or status line, the contact's error
                // text with its margins, and no click handler.
                ivExpand.setVisibility(View.GONE);
                txtStatus.setVisibility(View.GONE);
                clState.setBackgroundResource(R.drawable.boxinvitefriendstate_gray);
                txtState.setText(R.string.invitefriend_invited_state_notsent);

                txtError.setText(contactInvited.getError());
                layoutParams.bottomMargin = marginBottomError;
                layoutParams.topMargin = marginTopError;
                txtError.setLayoutParams(layoutParams);
                txtError.setVisibility(View.VISIBLE);

                llClicker.setOnClickListener(null);
            }

            return rowView;
        }

        /**
         * A top margin below -30 px counts as collapsed. With marginTopDetails 120 px the
         * collapsed margin is -120, so the arrow turns up and ExpandAnimation runs DOWN for 300
         * ms; any margin of -30 or above turns the arrow down and runs UP instead.
         */
        private View.OnClickListener clickListenerContactInvited = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Follows the tags set in getView: clicker to details panel, then details panel to
                // arrow.
                View detailsview = (View)view.getTag();
                ImageView ivDirection = (ImageView)detailsview.getTag();

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) detailsview.getLayoutParams();
                if(layoutParams.topMargin<-30) {
                    ivDirection.setImageResource(R.drawable.arrowup_gray);
                    ExpandAnimation expandAni = new ExpandAnimation(detailsview,
                            ExpandAnimation.DIRECTION.DOWN, marginTopDetails, -marginTopDetails);
                    expandAni.setDuration(300);
                    detailsview.startAnimation(expandAni);
                }
                else {
                    ivDirection.setImageResource(R.drawable.arrowdown_gray);
                    ExpandAnimation expandAni = new ExpandAnimation(detailsview,
                            ExpandAnimation.DIRECTION.UP, marginTopDetails, -marginTopDetails);
                    expandAni.setDuration(300);
                    detailsview.startAnimation(expandAni);
                }
            }
        };

        public ContactInvited getItem(int position) {
            return data.invitedList.get(position);
        }

        public int getCount() {
            return data.invitedList.size();
        }

        private void addContactInvited(ContactInvited cInfo) {
        }
    }

    /**
     * Runtime stuff
     */

    private void loadInvited() {
        // Progress shows before the thread starts, and hideProgress runs first in the posted block
        // so every outcome clears it.
        displayProgress();
        new Thread(() -> {
            // Runs on a new thread, off the thread that touches views.
            final DataResult result = DataAccess.getInstance().getMyInvitesNative(true);
            // The result is handed back through the handler inherited from the base activity
            // before any view is changed.
            handler.post(() -> {
                hideProgress();
                // API errors get their own display, auth errors show nothing here, and other
                // failures show a snackbar; every failure stops before the adapter is built.
                if (result.failed()) {
                    if (result.failedWithApiError()) {
                        displayApiError(result.getApiError());
                    }
                    else {
                        if(!result.isAuthError()) {
                            displayErrorSnackBar(result, -1, null);
                        }
                    }
                    return;
                }
                // A successful result holding data of another type is treated as a generic error.
                if (!result.hasValidData(ParseProvider.InvitedFriendsData.class)) {
                    displayErrorSnackBar(R.string.err_generic);
                    return;
                }
                ParseProvider.InvitedFriendsData data = (ParseProvider.InvitedFriendsData) result.getData();
                // A null or empty list shows a dialog instead of leaving the list empty.
                if ((data.invitedList==null) || (data.invitedList.size()==0)) {
                    displayVivaErrorDialog(getString(R.string.invitefriend_contacts_invited),
                            getString(R.string.invitefriend_invited_nofriends),
                            R.string.generic_ok, true );
                    return;
                }
                // Inside the lambdas this is still the activity, so it serves as the adapter's
                // context.
                AdapterInvited adapterInvited = new AdapterInvited(this, data);
                lstInvited.setAdapter(adapterInvited);
            });
        }).start();
    }

    private void inviteMoreFriendsClick() {
        Intent intent = new Intent(this, ActivityContacts.class);
        // Asks ActivityContacts to open with OPENINVITE set to 1, and passes that intent to the
        // base class's finishWithIntent.
        intent.putExtra("OPENINVITE", 1);
        finishWithIntent(intent);
    }

    /**
     * Created along with the activity instance, before onCreate attaches it to the button.
     */
    private View.OnClickListener clickListenerInviteMoreFriends = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            inviteMoreFriendsClick();
        }
    };
}
