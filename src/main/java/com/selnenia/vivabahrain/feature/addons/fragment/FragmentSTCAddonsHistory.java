/*
 * Shows the add-on purchase history for a parent FragmentSTCAddons, which owns the data source.
 * Every refresh path (initial setup, refreshIfNeeded, onRefreshNeeded and update) runs loadData.
 * loadData clears the container, shows skeleton placeholders, fetches on a new thread, then posts
 * back through the handler to render one of three states: account suspended, no history, or
 * history grouped by period. Values from the last non-suspended result are cached in fields so
 * that tapping a row can pass them to the details activity.
 */
package com.selnenia.vivabahrain.feature.addons.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.addons.ActivitySTCAddonDetails;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonHistory;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class FragmentSTCAddonsHistory extends FragmentBase
{
    /**
     * Single container for everything this screen shows: skeletons, period sections and the empty
     * or suspended views are all added here, and clearContent wipes it.
     */
    private LinearLayout llContent = null;
    private View svContent = null;
    private View viewNocontent = null;
    private View viewAccountSuspended = null;

    /**
     * Copied from each non-suspended result before any rows are built, and read only by
     * addonClick, so any visible row has them set.
     */
    private HashMap<String, String> applicationsIcons = null;
    private String serviceType = null;
    private double prepaidCurrentBalance = 0;
    private String urlRecharge = null;
    private String msisdn = null;

    /**
     * One listener is shared by all rows; the row's tag holds the StcAddonHistory attached in
     * createAddon.
     */
    private final View.OnClickListener clickListenerAddon = v -> addonClick((StcAddonHistory)v.getTag());



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    protected void onSaveState(Bundle outState)
    {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {
    }

    @Override
    protected void onInitializeListeners(Context context)
    {
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState)
    {
        // Must run before loadData, because clearContent and showSkeletons use svContent and
        // llContent.
        loadComponents();

        ViewGroup llContent = v.findViewById(R.id.llContent);
        // The container must have a LayoutTransition for this call. Turning off parent-hierarchy
        // animation keeps added and removed sections from animating the ancestor views.
        llContent.getLayoutTransition().setAnimateParentHierarchy(false);

        loadData();
    }

    @Override
    protected int getContentView()
    {
        return R.layout.fragment_stc_addons_history;
    }

    @Override
    public boolean refreshIfNeeded(boolean force)
    {
        loadData();
        // Reloads and reports true whether or not force is set.
        return true;
    }

    @Override
    protected void onRefreshNeeded()
    {
        loadData();
    }

    @Override
    public void update(Object... objects)
    {
        loadData();
    }

    private void loadComponents()
    {
        svContent = v.findViewById(R.id.svContent);
        llContent = (LinearLayout) v.findViewById(R.id.llContent);
    }

    private void loadData()
    {
        // With no parent there is no data source, so the screen is left untouched.
        if (getParentFragment() == null)
        {
            return;
        }

        final FragmentSTCAddons parentFragment = (FragmentSTCAddons)getParentFragment();
        clearContent();
        parentFragment.removeMajorError();
        showSkeletons();

        // The load runs off the main thread. If it returns null, nothing is posted and the
        // skeletons stay on screen.
        new Thread(() ->
        {
            ParseProvider.AddonsResult addonsResult = parentFragment.loadAddonsHistory();

            if (addonsResult != null)
            {
                // Views may only be changed on the main thread, so all rendering is posted through
                // the handler.
                handler.post(() ->
                {
                    // Removes the skeleton placeholders before the final state is drawn.
                    clearContent();

                    // Checked before the fields are cached, so a suspended result keeps the values
                    // from the previous load.
                    if (addonsResult.accountStatus.equalsIgnoreCase("suspended"))
                    {
                        showAccountSuspended();
                        return;
                    }

                    applicationsIcons = addonsResult.applicationsIcons;
                    serviceType = addonsResult.serviceType;
                    prepaidCurrentBalance = addonsResult.prepaidCurrentBalance;
                    urlRecharge = addonsResult.urlRecharge;
                    msisdn = addonsResult.selectedMsisdn;

                    // An empty map means no period has history, so the empty-state view is shown
                    // instead of sections.
                    if (addonsResult.addonsHistory.size() == 0)
                    {
                        showNoContent();
                        return;
                    }

                    fillContent(addonsResult);
                });
            }
        }).start();
    }

    private void showSkeletons()
    {
        if (isLayoutInflaterInvalid())
        {
            return;
        }

        // Uses the real section layout so the placeholder matches the final shape. Four
        // placeholder rows are added below it.
        View view = getLayoutInflater().inflate(R.layout.addons_view_history, null);
        llContent.addView(view);

        SkeletonLayout skeletonHistoryAddons = view.findViewById(R.id.skeletonHistoryAddons);
        skeletonHistoryAddons.showSkeleton();

        LinearLayout llHistoryAddons = view.findViewById(R.id.llHistoryAddons);
        llHistoryAddons.removeAllViews();

        llHistoryAddons.addView(createSkeletonAddonView());
        llHistoryAddons.addView(createSkeletonAddonView());
        llHistoryAddons.addView(createSkeletonAddonView());
        llHistoryAddons.addView(createSkeletonAddonView());
    }

    private View createSkeletonAddonView()
    {
        View view = getLayoutInflater().inflate(R.layout.addons_item_history, null);

        SkeletonLayout skeletonText = view.findViewById(R.id.skeletonTitle);
        skeletonText.showSkeleton();
        skeletonText = view.findViewById(R.id.skeletonExpiration);
        skeletonText.showSkeleton();
        skeletonText = view.findViewById(R.id.skeletonPrice);
        skeletonText.showSkeleton();

        return view;
    }

    private void clearContent()
    {
        if (getContext() == null)
        {
            return;
        }

        // removeAllViews already detaches the empty and suspended views. The checks below mainly
        // null out those references so that later calls see no stale view.
        llContent.removeAllViews();

        if (viewNocontent != null)
        {
            llContent.removeView(viewNocontent);
            viewNocontent = null;
        }

        if (viewAccountSuspended != null)
        {
            llContent.removeView(viewAccountSuspended);
            viewAccountSuspended = null;
        }

        // Restores the white background, which showNoContent and showAccountSuspended set to
        // transparent.
        svContent.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
    }

    private void showNoContent()
    {
        if (isLayoutInflaterInvalid())
        {
            return;
        }

        // The view is inflated without a parent, so it only gets LinearLayout params after
        // addView. The margin is adjusted after it is attached for that reason.
        viewNocontent = getLayoutInflater().inflate(R.layout.addons_view_noaddons, null);
        llContent.addView(viewNocontent);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewNocontent.getLayoutParams();
        // The cast applies before the doubling, so the dimension is truncated first: for example,
        // 12.5px becomes 12 and then 24.
        layoutParams.topMargin = (int) getResources().getDimension(R.dimen.container_spacingvertical) * 2;
        viewNocontent.setLayoutParams(layoutParams);

        svContent.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    }

    private void showAccountSuspended()
    {
        if (isLayoutInflaterInvalid())
        {
            return;
        }

        viewAccountSuspended = getLayoutInflater().inflate(R.layout.view_addons_account_suspended, null);
        llContent.addView(viewAccountSuspended);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewAccountSuspended.getLayoutParams();
        layoutParams.topMargin = (int) getResources().getDimension(R.dimen.container_spacingvertical) * 2;
        viewAccountSuspended.setLayoutParams(layoutParams);

        svContent.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    }

    private void fillContent(ParseProvider.AddonsResult addonsResult)
    {
        if (isLayoutInflaterInvalid() || getContext() == null)
        {
            return;
        }

        // Fixed bucket order, from newest to oldest. A key that is missing from the map returns
        // null, and display skips it.
        display(addonsResult.addonsHistory.get("today"));
        display(addonsResult.addonsHistory.get("yesterday"));
        display(addonsResult.addonsHistory.get("last_week"));
        display(addonsResult.addonsHistory.get("last_month"));
        display(addonsResult.addonsHistory.get("older"));
    }

    private void display(ArrayList<StcAddonHistory> list)
    {
        if (list == null)
        {
            return;
        }

        if (list.size() > 0)
        {
            // Each non-empty bucket becomes one section. Its header is the first item's date
            // string, on the assumption that all items in a bucket share that label.
            View view = getLayoutInflater().inflate(R.layout.addons_view_history, null);
            llContent.addView(view);

            TextView txtHistoryAddons = view.findViewById(R.id.txtHistoryAddons);
            txtHistoryAddons.setText(list.get(0).getDateStr());


            // Text direction follows the app's RTL setting rather than the text content.
            view.findViewById(R.id.txtHistoryAddons).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

            LinearLayout llHistoryAddons = view.findViewById(R.id.llHistoryAddons);
            // Clears any rows the section layout brings from XML, so only the real items appear.
            llHistoryAddons.removeAllViews();

            for (StcAddonHistory stcAddonHistory : list)
            {
                View addon = createAddon(stcAddonHistory);
                llHistoryAddons.addView(addon);
            }
        }
    }

    private View createAddon(StcAddonHistory addon)
    {
        View view = getLayoutInflater().inflate(R.layout.addons_item_history, null);

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        txtTitle.setText(addon.getDisplayName());

        // Activation date
        view.findViewById(R.id.txtActivation).setVisibility(View.VISIBLE);
        // Each format string takes the item's value as its single argument.
        String activationDate = String.format(getString(R.string.addons_history_addons_activation_date), addon.getActivationDate());
        ((TextView)view.findViewById(R.id.txtActivation)).setText(activationDate);

        String expirationDate = String.format(getString(R.string.addons_history_addons_expiration_date), addon.getExpiryDate());
        TextView txtExpiration = view.findViewById(R.id.txtExpiration);
        txtExpiration.setText(expirationDate);

        // BigDecimal.valueOf uses the double's canonical string form, so 0.1 stays 0.1 rather than
        // its binary expansion before formatBigDecimal is applied with scale 2.
        String price = Environment.formatBigDecimal(BigDecimal.valueOf(addon.getPrice()), 2).toString();
        String priceText = String.format(getString(R.string.addons_history_addons_price), price);
        TextView txtPrice = view.findViewById(R.id.txtPrice);
        txtPrice.setText(priceText);

        view.findViewById(R.id.ivArrowGoTo).setVisibility(View.VISIBLE);
        // The tag is read back by clickListenerAddon when the row is tapped.
        view.setTag(addon);
        view.setOnClickListener(clickListenerAddon);

        return view;
    }

    private void addonClick(StcAddonHistory addon)
    {
        // The parent fragment starts the activity, so both it and a host activity are required.
        if (getActivity() == null || getParentFragment() == null)
        {
            return;
        }

        Intent intent = new Intent(getActivity(), ActivitySTCAddonDetails.class);
        // Passes the values cached by the last load together with the tapped item.
        intent.putExtra("MSISDN", msisdn);
        intent.putExtra("URL_RECHARGE", urlRecharge);
        intent.putExtra("StcAddon", addon);
        intent.putExtra("APPLICATIONS_ICONS", applicationsIcons);
        intent.putExtra("SERVICE_TYPE", serviceType);
        intent.putExtra("PREPAID_CURRENT_BALANCE", prepaidCurrentBalance);

        // The activity is started from the parent, so the parent receives the result for request
        // code 2048; this fragment's onActivityResult only calls super.
        getParentFragment().startActivityForResult(intent, 2048);
    }
}
