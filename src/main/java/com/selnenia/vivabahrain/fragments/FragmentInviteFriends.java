/*
 * Shows the invite-friends screen by hiding its content behind a progress indicator, loading the
 * user's invitations on a background thread, and then filling in the incentive text and revealing
 * the buttons once the result is posted back through handler. The buttons, the icon and the two
 * text links start child activities for result, each with its own request code: 2017 for contacts,
 * 2018 for the invited list, 2019 for onboarding and 2001 for terms. onActivityResult chains these
 * screens: onboarding or the invited list can ask for the contacts screen, and a successful invite
 * updates the stored invitedData and launches the returned Intent under 2021. invitedData is kept
 * in a field so that later results can replace its list and redraw.
 */
package com.selnenia.vivabahrain.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.ActivityContacts;
import com.selnenia.vivabahrain.ActivityContactsInvited;
import com.selnenia.vivabahrain.ActivityInviteFriendOnBoarding;
import com.selnenia.vivabahrain.ActivitySTCWebView;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ParseProvider;

import java.util.ArrayList;

public class FragmentInviteFriends extends FragmentBase {

    /**
     * These view references are looked up once in onInitialize, and showContent and hideContent
     * only toggle their state, so both must run after that lookup.
     */
    private TextView txtIncentive = null, txtIncentiveExtra = null;
    private View rlIncentive = null;
    private TextView txtHowItWorks = null;
    private Button btnInviteFriends = null;
    private Button btnViewInvitedFriends = null;
    private TextView txtTermsConditions = null;
    private View pbInProgress = null;
    /**
     * Holds the data from the last successful load; showContent reads its invitedList and offer,
     * and a successful invite replaces its invitedList.
     */
    private ParseProvider.InvitedFriendsData invitedData = null;

    @Override
    protected int getContentView() {
        return R.layout.fragment_invitefriends;
    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // The title is set only when the host is an ActionBarActivityBase, because the cast below
        // needs that type.
        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
            ((ActionBarActivityBase)getActivity()).setToolbarTitle(R.string.invitefriend_title);
        }

        // Tapping the icon does the same as the how-it-works link and opens onboarding under
        // request code 2019.
        rootView.findViewById(R.id.ivIcon).setOnClickListener((View v) -> {
            onboardingClick();
        });

        btnInviteFriends = rootView.findViewById(R.id.btnInviteFriends);
        btnInviteFriends.setOnClickListener(clickListenerInviteFriends);
        btnViewInvitedFriends = rootView.findViewById(R.id.btnViewInvited);
        btnViewInvitedFriends.setOnClickListener(clickListenerViewInvitedFriends);

        txtHowItWorks = rootView.findViewById(R.id.txtHowItWorks);
        txtTermsConditions = rootView.findViewById(R.id.txtTermsConditions);
        txtIncentiveExtra = (TextView) rootView.findViewById(R.id.txtIncentiveExtra);
        TextView txtIncentiveDesc = rootView.findViewById(R.id.txtIncentiveDesc);
        // The string resource holds HTML markup, so it goes through fromHtml to render as
        // formatted text.
        txtIncentiveDesc.setText(Environment.fromHtml(getString(R.string.invitefriend_incentivedesc)));

        rlIncentive = rootView.findViewById(R.id.rlIncentive);
        pbInProgress = rootView.findViewById(R.id.pbInProgress);
        txtIncentive = rootView.findViewById(R.id.txtIncentive);

        // The callbacks run when the marked text is tapped: how-it-works opens onboarding, and
        // terms loads the profile and opens the terms page.
        setTextViewHTML(txtHowItWorks, getResources().getString(R.string.invitefriend_howitworks), (text) -> onboardingClick());
        setTextViewHTML(txtTermsConditions, getResources().getString(R.string.invitefriend_termsandconditions), (text) -> openTermsOfUse());

        // Content stays hidden with the progress indicator showing until showContent reverses
        // this. If loading fails, the screen stays in this state.
        hideContent();
        retrieveInvitedFriends();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    protected void onRefreshNeeded() {

    }

    @Override
    public void update(Object... object) {

    }

    /**
     * The invites call runs off the UI thread, and handler.post brings the result back to the UI
     * thread before any view is touched. API errors go to the host activity, and other failures
     * show a snackbar unless they are auth errors, which show nothing here. A success whose data
     * is not InvitedFriendsData shows a generic error.
     */
    private void retrieveInvitedFriends() {
        Thread thread = new Thread (() -> {
            DataResult result = DataAccess.getInstance().getMyInvitesNative(true);
            handler.post(() -> {
                if (result.failed()) {
                    if (result.failedWithApiError()) {
                        if (getActivity()!= null && getActivity() instanceof ActionBarActivityBase) {
                            ((ActionBarActivityBase)getActivity()).displayApiError(result.getApiError());
                        }
                    } else if (result.isAuthError() == false) {
                        displayErrorSnackBar(result, -1,null);
                    }
                } else {
                    if (result.hasValidData(ParseProvider.InvitedFriendsData.class)) {
                        invitedData = (ParseProvider.InvitedFriendsData)result.getData();
                        showContent(invitedData);
                    } else {
                        displayErrorSnackBar(R.string.err_generic);
                    }
                }
            });
        });
        thread.start();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the contacts screen. With SUCCESS equal to 1 and a ContactInvitedLIST extra, a
        // non-empty list replaces the stored invitedList and redraws the screen. Any other result
        // is checked for a request to go home and refresh.
        if (requestCode == 2017) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getIntExtra("SUCCESS",0) == 1)    {
                    if (data.hasExtra("ContactInvitedLIST")) {
                        ArrayList list = data.getParcelableArrayListExtra("ContactInvitedLIST");
                        if (list != null && list.size() > 0) {
                            invitedData.invitedList = list;
                            showContent(invitedData);
                        }
                        // The result Intent itself is launched as the next screen, even when the
                        // list was empty or missing. Its result comes back under request code
                        // 2021.
                        startActivityForResult(data, 2021);
                        return;
                    }
                } else {
                    if (data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
                        // back to main screen and reload initialize for data :D
                        goBackHomeAndRefresh();
                        return;
                    }
                }
            }
        }
        else if (requestCode == 2021) {
            // Handles the screen started from the contacts result. Unless it asks to go home and
            // refresh, the invited list is reopened under 2018 so it shows the new invites.
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getIntExtra("GOBACKHOMEANDREFRESH",0) == 1) {
                    // back to main screen and reload initialize for data :D
                    goBackHomeAndRefresh();
                    return;
                } else {
                    viewInvitedFriendsClick(); //reload contact invited
                    return;
                }
            }
        }
        else if (requestCode == 2018)
        {
            // The invited-list screen can ask to start inviting, which opens the contacts screen
            // again.
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getIntExtra("OPENINVITE", 0) == 1) {
                    inviteFriendsClick();
                    return;
                }
            }
        }
        else if (requestCode == 2019) {
            // The onboarding screen can ask to start inviting in the same way as the invited list.
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getIntExtra("STARTINVITING", 0) == 1) {
                    inviteFriendsClick();
                    return;
                }
            }
        }
        // Any result that was not consumed by an early return reaches the superclass. This
        // includes cancelled results, results with no data, and request code 2001 from the terms
        // page.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The listeners are fields so that showContent can detach and reattach the same instance on
     * the view-invited button.
     */
    private final View.OnClickListener clickListenerInviteFriends = (View v) -> {
        inviteFriendsClick();
    };

    private final View.OnClickListener clickListenerViewInvitedFriends = (View v) -> {
        viewInvitedFriendsClick();
    };



    /**
     * Returns without doing anything when the fragment has no activity, so a tap during detach is
     * ignored.
     */
    private void inviteFriendsClick() {
        if (getActivity() == null || getActivity().getBaseContext() == null) {
            return;
        }

        Intent intentContacts = new Intent(getActivity().getBaseContext(), ActivityContacts.class);
        startActivityForResult(intentContacts, 2017);
    }

    private void viewInvitedFriendsClick() {
        Intent intentContacts = new Intent(getActivity(), ActivityContactsInvited.class);
        startActivityForResult(intentContacts, 2018);
    }

    private void onboardingClick() {
        Intent intentContacts = new Intent(getActivity(), ActivityInviteFriendOnBoarding.class);
        startActivityForResult(intentContacts, 2019);
    }



    /**
     * The profile is read on a background thread, then the Intent is built on the UI thread only
     * if the fragment is still attached. An "ar" locale language picks the Arabic terms page, and
     * every other value picks the default page.
     */
    private void openTermsOfUse() {
        Thread thread = new Thread(() -> {
            final VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();
            handler.post(() -> {
                if (getActivity() != null) {
                    final Intent intent = new Intent(getActivity().getBaseContext(), ActivitySTCWebView.class);
                    if (currentProfile.getLocaleLanguage().equals("ar")) {
                        intent.putExtra("urlRequest", "https://terms.example/ar/content/apps-terms-of-service?source=mapp");
                    } else intent.putExtra("urlRequest", "https://terms.example/content/apps-terms-of-service?source=mapp");
                    intent.putExtra("title", getResources().getString(R.string.generic_termsofservice));
                    startActivityForResult(intent, 2001);
                }
            });
        });
        thread.start();
    }


    /**
     * Returns early when the fragment is detached, since the colour lookups need a Context.
     */
    private void showContent(ParseProvider.InvitedFriendsData invitedFriendsData) {
        if (getContext() == null) {
            return;
        }

        // An empty invitedList greys out the view-invited button and removes its listener, so taps
        // do nothing. A non-empty list restores the pink style and the listener.
        if (invitedFriendsData.invitedList.size() == 0) {
            btnViewInvitedFriends.setBackgroundResource(R.drawable.buttonhollowdisabled);
            btnViewInvitedFriends.setTextColor(ContextCompat.getColor(getContext(), R.color.colorbuttontextdisabled));
            btnViewInvitedFriends.setOnClickListener(null);
        } else {
            btnViewInvitedFriends.setBackgroundResource(R.drawable.rippleeffectbuttonhollowpink);
            btnViewInvitedFriends.setTextColor(ContextCompat.getColor(getContext(), R.color.colorpink));
            btnViewInvitedFriends.setOnClickListener(clickListenerViewInvitedFriends);
        }

        // POSTPAID accounts get the postpaid offer texts, and every other service type gets the
        // prepaid texts.
        if (invitedFriendsData.loggedInAccountServiceType == DataAccess.SERVICETYPE.POSTPAID) {
            txtIncentive.setText(invitedFriendsData.offer.postpaidSenderShort);
            String templateExtra = getString(R.string.invitefriend_incentiveextra);
            // The recipient text fills the template's format slot, then the ** and ## markers
            // become bold tags for fromHtml. For example, a template "They get **%s##" with
            // recipient text "X" becomes "They get <b>X</b>".
            String extra = String.format(templateExtra, invitedFriendsData.offer.postpaidRecipientShort);
            extra = extra.replace("**", "<b>");
            extra = extra.replace("##", "</b>");
            txtIncentiveExtra.setText(Environment.fromHtml(extra));

        } else {
            txtIncentive.setText(invitedFriendsData.offer.prepaidSenderShort);
            String templateExtra = getString(R.string.invitefriend_incentiveextra);
            String extra = String.format(templateExtra, invitedFriendsData.offer.prepaidRecipientShort);
            extra = extra.replace("**", "<b>");
            extra = extra.replace("##", "</b>");
            txtIncentiveExtra.setText(Environment.fromHtml(extra));
        }

        // Reveals the content and hides the progress indicator, the reverse of hideContent.
        pbInProgress.setVisibility(View.GONE);
        rlIncentive.setVisibility(View.VISIBLE);
        txtHowItWorks.setVisibility(View.VISIBLE);
        btnInviteFriends.setVisibility(View.VISIBLE);
        btnViewInvitedFriends.setVisibility(View.VISIBLE);
        txtTermsConditions.setVisibility(View.VISIBLE);
    }

    private void hideContent() {
        pbInProgress.setVisibility(View.VISIBLE);
        rlIncentive.setVisibility(View.GONE);
        txtHowItWorks.setVisibility(View.GONE);
        btnInviteFriends.setVisibility(View.GONE);
        btnViewInvitedFriends.setVisibility(View.GONE);
        txtTermsConditions.setVisibility(View.GONE);
    }
}
