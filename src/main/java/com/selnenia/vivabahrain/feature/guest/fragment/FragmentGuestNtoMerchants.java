/*
 * Adapts the shared merchant-offers screen for guests. A guest with no stored GUEST_NTO_NUMBER
 * preference is sent to a trial sign-up screen, and a guest whose free trial has expired sees an
 * expired panel instead of the merchant list. Results from the screens it starts come back through
 * onActivityResult as integer flags that reload the list, open the expired screen, show the
 * get-plan sheet, open login or fall through to the base class. After a trial starts, the returned
 * Trial is kept so that, once the merchants reload, onMerchantsDisplayed can reopen the merchant
 * the guest picked; errorLoading records the last load outcome and drives refreshIfNeeded.
 */
package com.selnenia.vivabahrain.feature.guest.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.ActivitySTCLogin;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestNTONearYou;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.fragment.FragmentNtoMerchants;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers2.guest.model.Trial;
import com.selnenia.vivabahrain.feature.nontelcooffers2.guest.ui.ActivityNtoGuestContact;
import com.selnenia.vivabahrain.feature.nontelcooffers2.guest.ui.ActivityNtoGuestExpired;
import com.selnenia.vivabahrain.feature.nontelcooffers2.guest.ui.SheetNtoGuestAlreadyHavePlan;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FragmentGuestNtoMerchants extends FragmentNtoMerchants {

    // ----- Private Attributes ------------------------------------------------------------------

    private boolean errorLoading = false;
    /**
     * Copied from the merchants result in onMerchantsDisplayed; while true, both merchant entry
     * points open the expired screen instead of the merchant.
     */
    private boolean freeTrialExpired = false;
    /**
     * Set only by onTrialStarted; its selected merchant is used once after the next list display
     * and then cleared.
     */
    private Trial trial = null;

    // ----- Listeners ---------------------------------------------------------------------------

    private final View.OnClickListener clickListenerGetPlan = v -> displayGetPlanSheet();
    /**
     * Together with the get-plan listener above, bound to the two buttons of the expired panel in
     * onMerchantsDisplayed.
     */
    private final View.OnClickListener clickListenerAlreadyHavePlan = v -> onAlreadyHavePlan();

    // ----- FragmentBase overrides --------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Flags are checked in a fixed order, and the first one equal to 1 wins and returns
        // without calling super; requestCode and resultCode are not consulted. For example, an
        // intent carrying both SUCCESS=1 and EXPIRED=1 only starts the trial, while a null intent
        // or one with no flag set falls through to the base handling.
        if (data != null)
        {
            if (data.getIntExtra("SUCCESS", 0) == 1)
            {
                // If the Trial extra is absent this is null, and onTrialStarted then reloads with
                // no merchant to reopen.
                Trial trial = data.getParcelableExtra("Trial");
                onTrialStarted(trial);
                return;
            }
            if (data.getIntExtra("EXPIRED", 0) == 1)
            {
                openExpiredTrial();
                return;
            }
            if (data.getIntExtra("GET_PLAN", 0) == 1)
            {
                displayGetPlanSheet();
                return;
            }
            if (data.getIntExtra("ALREADY_HAVE_PLAN", 0) == 1)
            {
                onAlreadyHavePlan();
                return;
            }
            // Login is delegated to ActivityGuestMain; the cast requires this fragment to be
            // hosted there.
            if (data.getIntExtra("LOGIN", 0) == 1)
            {
                ((ActivityGuestMain)getActivity()).loginClick();
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean refreshIfNeeded(boolean force)
    {
        // Only a failed previous load triggers a reload, and the force argument is ignored; search
        // mode is closed first so the list view is shown again, and true tells the caller a reload
        // began.
        if (errorLoading)
        {
            hideSearchMode();
            loadMerchants(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean isLoadError() {
        return errorLoading;
    }

    @Override
    protected boolean hasError(DataResult result, boolean showErrorMessage)
    {
        // Reset first so that a successful load clears an earlier error. A failed result counts as
        // an error, and so does a successful one whose data is not a valid MerchantsResult; either
        // error dialog is given a callback that calls goToShop on ActivityGuestMain.
        errorLoading = false;
        if (result.failed())
        {
            errorLoading = true;
            if (showErrorMessage)
            {
                if (result.failedWithApiError())
                    displayApiError(result.getApiError(), () -> ((ActivityGuestMain)getActivity()).goToShop());
                else
                    displayErrorDialog(R.string.err_generic, () -> ((ActivityGuestMain)getActivity()).goToShop());
            }
        }
        else
            errorLoading = !result.hasValidData(ParseProvider.MerchantsResult.class);

        return errorLoading;
    }

    @Override
    protected void onMerchantsDisplayed(final ArrayList<Merchant> merchants)
    {
        if (isLayoutInflaterInvalid()) return;

        // The rewards-plus row is hidden for guests on every display, whether or not the trial has
        // expired.
        v.findViewById(R.id.llRewardsPlus).setVisibility(View.GONE);
        // Caching the flag here lets openFeaturedMerchant and onMerchantSelected block taps
        // without reading the result again.
        freeTrialExpired = merchantsResult.guestFreeTrialExpired;
        if (freeTrialExpired)
        {
            v.findViewById(R.id.clContainer).setVisibility(View.GONE);

            final View viewExpired = v.findViewById(R.id.viewExpired);
            // The panel becomes visible after a 100 ms delay on the main looper, while its buttons
            // and texts are set up right away below; the delayed lambda looks the view up again
            // instead of reusing viewExpired.
            new Handler(Looper.getMainLooper()).postDelayed(() -> v.findViewById(R.id.viewExpired).setVisibility(View.VISIBLE),100l);

            viewExpired.findViewById(R.id.btn1).setOnClickListener(clickListenerGetPlan);
            viewExpired.findViewById(R.id.btn2).setOnClickListener(clickListenerAlreadyHavePlan);

            TextView txDesc = viewExpired.findViewById(R.id.txDesc);
            TextView txtMessage = viewExpired.findViewById(R.id.txtMessage);

            // Each text is a string resource in which a second resource marks the part to render
            // bold in colorPrimary, via the host's ActionBarActivityBase helper; requireActivity
            // throws if the fragment is detached.
            SpannableString descText = new SpannableString(getString(R.string.nto_guest_expired_desc));
            txDesc.setText(((ActionBarActivityBase) requireActivity()).getFormattedSpannableWithBold(descText,getString(R.string.nto_guest_expired_desc_bold),R.color.colorPrimary));

            SpannableString messageText = new SpannableString(getString(R.string.nto_guest_expired_message));
            txtMessage.setText(((ActionBarActivityBase) requireActivity()).getFormattedSpannableWithBold(messageText,getString(R.string.nto_guest_expired_message_bold),R.color.colorPrimary));
        }
        else if (trial != null && trial.getMerchantSelected() != null)
        {
            //check if the trial selected an offer:
            for (Merchant merchant : merchants)
            {
                // Ids are compared ignoring case; the first match goes through onMerchantSelected,
                // so it meets the same expiry and GUEST_NTO_NUMBER checks as any selection.
                if (merchant.getId().equalsIgnoreCase(trial.getMerchantSelected().getId()))
                {
                    onMerchantSelected(merchant);
                    break;
                }
            }
            // Cleared even when no merchant matched, so later reloads do not try to reopen it.
            trial.setMerchantSelected(null);
        }
    }

    @Override
    protected void openFeaturedMerchant(Merchant m) {
        // Expiry takes priority; with no GUEST_NTO_NUMBER preference stored, the trial sign-up
        // screen opens for this merchant; only otherwise does the base behaviour run.
        if (freeTrialExpired) openExpiredTrial();
        else if (DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.GUEST_NTO_NUMBER) == null)
            startGuestTrial(m);
        else super.openFeaturedMerchant(m);
    }

    @Override
    protected void onMerchantSelected(Merchant m) {
        // Same three-way routing as openFeaturedMerchant, applied to the onMerchantSelected path.
        if (freeTrialExpired) openExpiredTrial();
        else if (DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.GUEST_NTO_NUMBER) == null)
            startGuestTrial(m);
        else super.onMerchantSelected(m);
    }

    @Override
    protected void viewAllNearByMerchants() {

        if (isLayoutInflaterInvalid()) return;

        Intent intent = new Intent(getActivity(), ActivityGuestNTONearYou.class);
        // Started from the fragment, so its result returns to this class's onActivityResult and
        // the flags there are checked.
        startActivityForResult(intent, 2147);
    }

    @Override
    protected void checkBannerImage(DataResult resultData) {

        if (isLayoutInflaterInvalid()) return;

        // The banner is hidden and its image cleared on every call, so a result without a banner
        // never keeps showing an earlier image.
        View llBannerImage = v.findViewById(R.id.llBannerImage);

        llBannerImage.setVisibility(View.GONE);

        ImageView ivBannerImage = v.findViewById(R.id.ivBannerImage);
        ivBannerImage.setImageBitmap(null);

        String url = ((ParseProvider.MerchantsResult)resultData.getData()).navBarBanner;
        if (url != null && !url.isEmpty())
        {
            ((TextView)txtHeader).setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
            ((ImageView)v.findViewById(R.id.ivRewardsPlusArrow)).setImageResource(R.drawable.ic_nto2_er_rewards_plus_arrow_white_end);

            // navBarBannerBg must be a colour string Color.parseColor accepts, or the call throws;
            // MULTIPLY tints the existing background with it.
            llBannerImage.getBackground().setColorFilter(Color.parseColor(((ParseProvider.MerchantsResult) resultData.getData()).navBarBannerBg), PorterDuff.Mode.MULTIPLY);

            llBannerImage.setVisibility(View.VISIBLE);
            Picasso.get().load(url).into(ivBannerImage);

            // With a banner the search bar is moved down by generic_45 and its hidden copy by
            // generic_50, and the activity receives the banner colour; getDimension returns
            // pixels, truncated by the int cast, so 45.7 becomes 45.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) viewSearch.getLayoutParams();
            layoutParams.topMargin = (int) getContext().getResources().getDimension(R.dimen.generic_45);
            viewSearch.setLayoutParams(layoutParams);

            ConstraintLayout.LayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) v.findViewById(R.id.viewSearchHidden).getLayoutParams();
            layoutParams2.topMargin = (int) getContext().getResources().getDimension(R.dimen.generic_50);
            v.findViewById(R.id.viewSearchHidden).setLayoutParams(layoutParams2);

            ((ActivityGuestMain)getActivity()).onShowBannerForRewardsTab(((ParseProvider.MerchantsResult)resultData.getData()).navBarBannerBg);
        }
        else
        {
            // Without a banner the smaller generic_25 and generic_30 margins are used, and the
            // activity is told that no banner exists.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) viewSearch.getLayoutParams();
            layoutParams.topMargin = (int) getContext().getResources().getDimension(R.dimen.generic_25);
            viewSearch.setLayoutParams(layoutParams);

            ConstraintLayout.LayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) v.findViewById(R.id.viewSearchHidden).getLayoutParams();
            layoutParams2.topMargin = (int) getContext().getResources().getDimension(R.dimen.generic_30);
            v.findViewById(R.id.viewSearchHidden).setLayoutParams(layoutParams2);

            ((ActivityGuestMain)getActivity()).onNoBannerForRewardsTab();
        }
    }

    @Override
    protected void displaySearchMode()
    {
        // Header, both merchant views and the rewards-plus row hide at once; 300 ms later the
        // results area opens in its empty state and the keyboard shows, with the layout guard
        // rechecked because that step runs later.
        v.findViewById(R.id.txtHeaderHidden).setVisibility(View.INVISIBLE);

        viewGrid.setVisibility(View.GONE);
        viewList.setVisibility(View.GONE);

        llRewardsPlus.setVisibility(View.GONE);

        viewSearchCancel.setVisibility(View.VISIBLE);
        viewSearchClick.setVisibility(View.GONE);
        ivSearcIcon.setVisibility(View.GONE);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isLayoutInflaterInvalid()) return;

            viewSearchResults.setVisibility(View.VISIBLE);
            viewSearchResults.findViewById(R.id.nsvEmptyState).setVisibility(View.VISIBLE);
            viewSearchResults.findViewById(R.id.nsvSearchContainer).setVisibility(View.GONE);

            Environment.showSoftKeyboard(getActivity(), edtSearch);
        }, 300);
    }

    @Override
    protected void hideSearchMode()
    {
        // Results hide at once; after 300 ms the list, the search icon and the search click area
        // return, the keyboard closes and the query is cleared. Only viewList is made visible
        // again, not viewGrid.
        viewSearchResults.setVisibility(View.GONE);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isLayoutInflaterInvalid()) return;

            viewList.setVisibility(View.VISIBLE);
            ivSearcIcon.setVisibility(View.VISIBLE);
            viewSearchCancel.setVisibility(View.GONE);
            viewSearchClick.setVisibility(View.VISIBLE);

            Environment.hideSoftKeyboard(getActivity(), edtSearch);

            edtSearch.setText("");
        }, 300);
    }

    // ----- Local Methods -----------------------------------------------------------------------

    private void openExpiredTrial() {

        if (isLayoutInflaterInvalid()) return;

        Intent intent = new Intent(getActivity(), ActivityNtoGuestExpired.class);
        startActivityForResult(intent, 2142);
    }

    private void startGuestTrial(Merchant merchant) {

        if (isLayoutInflaterInvalid()) return;

        // The chosen merchant travels as the Merchant extra; onActivityResult then turns a SUCCESS
        // flag carrying a Trial into onTrialStarted.
        Intent intent = new Intent(getActivity(), ActivityNtoGuestContact.class);
        intent.putExtra("Merchant", merchant);
        startActivityForResult(intent, 2141);
    }

    private void getPlan() {

        // Does nothing unless hosted by ActivityGuestMain; the string names the native screen the
        // activity should open.
        if (!isLayoutInflaterInvalid() && getActivity() instanceof ActivityGuestMain)
            ((ActivityGuestMain)getActivity()).openNativeScreen("orderprepaidsim");
    }

    private void onAlreadyHavePlan()
    {
        if (isLayoutInflaterInvalid()) return;

        Intent intent = new Intent(getActivity(), ActivitySTCLogin.class);
        // Started through the activity rather than the fragment, so the result goes to the
        // activity's onActivityResult and skips the flag handling in this class.
        getActivity().startActivityForResult(intent, 2013);
    }

    private void switchToStc()
    {
        if (!isLayoutInflaterInvalid() && getActivity() instanceof ActivityGuestMain)
            ((ActivityGuestMain)getActivity()).openNativeScreen("switchtostc");
    }

    private void displayGetPlanSheet()
    {
        if (isLayoutInflaterInvalid()) return;

        // The sheet's two choices map to getPlan and switchToStc, which both open native screens
        // through ActivityGuestMain.
        new SheetNtoGuestAlreadyHavePlan(getContext()).display(new SheetNtoGuestAlreadyHavePlan.ISheetNtoGuestAlreadyHavePlan() {
            @Override
            public void onNewPlan() {
                getPlan();
            }

            @Override
            public void onSwitchToStc() {
                switchToStc();
            }
        });
    }

    private void onTrialStarted(Trial trial) {
        // Stored before the reload so onMerchantsDisplayed can find the trial's selected merchant
        // once the new list arrives.
        this.trial = trial;

        //reload:
        loadMerchants(true);
    }
}
