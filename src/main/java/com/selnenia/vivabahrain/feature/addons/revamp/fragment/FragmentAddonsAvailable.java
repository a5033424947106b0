/*
 * Shows the add-on categories available for a line as a grid with two tiles per row. Taps, a
 * pending tab identifier or a shared link lead either to the category listing activity or to an
 * add-on details sheet. loadData does the main work: when the parent FragmentAddonsMain reports
 * isTimedOut, it fetches add-ons on a worker thread and rebuilds llContent through handler;
 * otherwise it reuses the lists already built and only acts on a pending tabIdentifier or
 * nativeLink. The tag on each tile, the POS extra and the deep-link lookups all index into
 * addonCategoriesAll, and results from the listing come back under request code 2047.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.addons.revamp.ActivityAddonsCategories;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonAvailable;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonCategory;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class FragmentAddonsAvailable extends FragmentAddonsBase
{
    /**
     * onInitialize sets this after drawing the loading state, so the first timed-out load clears
     * the flag instead of clearing and redrawing the view a second time.
     */
    private boolean showingSkeletons = false;

    private String selectedMsisdn;
    private LinearLayout llContent = null;
    /**
     * Category id to open automatically after a load, matched case-insensitively against
     * getCategory; addonCategoryClick sets it to null once used, so it fires at most once.
     */
    private String tabIdentifier = null;
    /**
     * Shared link whose "addon" query parameter holds an add-on part code; it is also handed to
     * the listing activity, which consumes it.
     */
    private String nativeLink = null;

    /**
     * Set only when a load returns content; openAddonDetails searches its allAddons, so links do
     * nothing until such a load has happened.
     */
    ParseProvider.AddonsResult addonsResult = null;

    /**
     * Categories from addonCategories with the "All" entry appended last; this is the list the
     * grid draws.
     */
    private final ArrayList<StcAddonCategory> addonCategoriesNonEmpty = new ArrayList<>();
    /**
     * Categories from allAddonCategories with "All" inserted at index 0; tile tags and the POS
     * extra index into this list, so position 0 always means "All" once it is built.
     */
    private final ArrayList<StcAddonCategory> addonCategoriesAll = new ArrayList<>();

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    protected void onInitializeListeners(Context context)
    {

    }

    /**
     * Reads MSISDN and TAB_IDENTIFIER from the arguments, clears llContent and any parent error,
     * and draws the loading state; no data is fetched here.
     */
    @Override
    protected void onInitialize(Bundle savedInstanceState)
    {
        loadComponents();

        Bundle extras = getArguments();
        if(extras != null)
        {
            selectedMsisdn = extras.getString("MSISDN");
            tabIdentifier = extras.getString("TAB_IDENTIFIER");
        }

        ViewGroup llContent = v.findViewById(R.id.llContent);
        // Stops tile additions and removals from animating the ancestor views as well.
        llContent.getLayoutTransition().setAnimateParentHierarchy(false);

        clearContent();

        if(getParentFragment() != null)
            ((FragmentAddonsMain)getParentFragment()).removeMajorError();

        showSkeletons();
        showingSkeletons = true;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {

    }

    @Override
    protected void onSaveState(Bundle outState)
    {

    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_addons_available;
    }

    /**
     * Reloads whatever the value of force, and always reports true.
     */
    @Override
    public boolean refreshIfNeeded(boolean force)
    {
        loadData();

        return true;
    }

    @Override
    protected void onRefreshNeeded()
    {
        loadData();
    }

    /**
     * params[0] is the MSISDN. With exactly two params, the second is the native link and
     * tabIdentifier is left as it was; with three or more, the second is the tab identifier and
     * the third the link.
     */
    @Override
    public void update(Object... params)
    {
        selectedMsisdn = (String) params[0];

        if(params.length > 1)
        {
            if(params.length > 2)
            {
                tabIdentifier = (String) params[1];
                nativeLink = (String) params[2];
            }
            else
            {
                nativeLink = (String) params[1];
            }
        }

        loadData();
    }

    /**************************
     *  Private methods
     **************/
    private void loadComponents()
    {
        llContent = v.findViewById(R.id.llContent);
    }

    private void loadData()
    {
        if(getParentFragment() != null)
        {
            // A timed-out parent means add-ons must be fetched again; otherwise the lists from the
            // previous load are reused.
            if(((FragmentAddonsMain) getParentFragment()).isTimedOut())
            {
                if(showingSkeletons == false)
                {
                    clearContent();
                    ((FragmentAddonsMain)getParentFragment()).removeMajorError();
                    showSkeletons();
                }
                else
                {
                    showingSkeletons = false;
                }

                // loadAddons runs off the main thread; its result is posted back through handler,
                // where every view change happens.
                Thread t = new Thread(() ->
                {
                    ParseProvider.AddonsResult localAddonsResult = null;
                    if(getParentFragment() != null)
                        localAddonsResult = ((FragmentAddonsMain) getParentFragment()).loadAddons();

                    ParseProvider.AddonsResult finalLocalAddonsResult = localAddonsResult;
                    handler.post(() ->
                    {
                        // The fragment may have been detached while loading; nothing is drawn
                        // then.
                        if(getActivity() == null)
                            return;

                        clearContent();

                        if(finalLocalAddonsResult == null)
                        {
                            showNoContent();
                        }
                        else if(finalLocalAddonsResult.accountStatus.equalsIgnoreCase("suspended"))
                        {
                            showAccountSuspended();
                        }
                        else if(finalLocalAddonsResult.promotedAddons.size() == 0 && finalLocalAddonsResult.addonCategories.size() == 0)
                        {
                            showNoContent();

                            StcAddonCategory viewAllAddonCategory = new StcAddonCategory();
                            viewAllAddonCategory.setCategory("All");
                            viewAllAddonCategory.setLabel(getString(R.string.addons_addon_available_view_all));
                            viewAllAddonCategory.setTabDisplay(getString(R.string.addons_addon_available_all));
                            viewAllAddonCategory.setIcon("\\uf2b8");

                            addonCategoriesAll.clear();
                            addonCategoriesAll.addAll(finalLocalAddonsResult.allAddonCategories);
                            addonCategoriesAll.add(0, viewAllAddonCategory);

                            // A tab identifier takes priority over a native link; the link then
                            // travels to the listing in the intent instead of being opened here.
                            if(tabIdentifier != null)
                            {
                                automaticRedirectionToListing(tabIdentifier);
                                return;
                            }

                            if(nativeLink == null || nativeLink.length() <= 0)
                                return;

                            automaticOpeAddonDetails(nativeLink);
                        }
                        else
                        {
                            addonsResult = finalLocalAddonsResult;

                            showContent(finalLocalAddonsResult);

                            if(tabIdentifier != null)
                            {
                                automaticRedirectionToListing(tabIdentifier);
                                return;
                            }

                            if(nativeLink == null || nativeLink.length() <= 0)
                                return;

                            automaticOpeAddonDetails(nativeLink);
                        }
                    });
                });

                t.start();
            }
            else
            {
                // Lists from the previous load are reused, with the same order as above: tab
                // identifier first, then link.
                if(tabIdentifier != null)
                {
                    int pos = 0;
                    for(StcAddonCategory addonCategory : addonCategoriesAll)
                    {
                        if(addonCategory.getCategory().equalsIgnoreCase(tabIdentifier))
                        {
                            addonCategoryClick(pos);
                            return;
                        }

                        pos++;
                    }

                    // -1 means no category matched; addonCategoryClick turns it into 0, the "All"
                    // entry.
                    addonCategoryClick(-1);
                    return;
                }

                if(nativeLink == null || nativeLink.length() <= 0)
                    return;

                // Any exception from parsing the link or reading its query is swallowed, so a
                // malformed link simply opens nothing.
                try
                {
                    Uri uri = Uri.parse(nativeLink);
                    String sharedLinkAddonValue = uri.getQueryParameter("addon");

                    openAddonDetails(sharedLinkAddonValue);
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Opens the listing at the first category whose id matches case-insensitively. For example,
     * with [All, Data, Roaming] and "roaming" it opens position 2; with no match it opens position
     * 0.
     */
    private void automaticRedirectionToListing(String tabIdentifier)
    {
        int pos = 0;
        for(StcAddonCategory addonCategory : addonCategoriesAll)
        {
            if(addonCategory.getCategory().equalsIgnoreCase(tabIdentifier))
            {
                addonCategoryClick(pos);
                return;
            }

            pos++;
        }

        addonCategoryClick(-1);
    }

    /**
     * A link such as "...?addon=ABC" opens the details of the add-on whose part code is ABC; a
     * missing parameter yields null, which openAddonDetails ignores.
     */
    private void automaticOpeAddonDetails(String nativeLink)
    {
        try
        {
            Uri uri = Uri.parse(nativeLink);
            String sharedLinkAddonValue = uri.getQueryParameter("addon");

            openAddonDetails(sharedLinkAddonValue);
        }
        catch (Exception e){}
    }

    /**
     * Only empties llContent, after checking that the layout inflater can be used.
     */
    private void showSkeletons()
    {
        if(isLayoutInflaterInvalid())
            return;

        llContent.removeAllViews();
    }

    private void clearContent()
    {
        llContent.removeAllViews();
    }

    /**
     * The empty view's action button is made invisible, and the parent pager is asked to
     * re-measure its height.
     */
    private void showNoContent()
    {
        if(isLayoutInflaterInvalid())
            return;

        View emptyView = getLayoutInflater().inflate(R.layout.view_addons_empty, null);
        llContent.addView(emptyView);

        ((TextView)emptyView.findViewById(R.id.txtSubTitle)).setText(R.string.addons_available_addons_empty_desc);
        emptyView.findViewById(R.id.btnAct).setVisibility(View.INVISIBLE);

        if(getParentFragment() instanceof  FragmentAddonsMain)
            ((FragmentAddonsMain)getParentFragment()).adjustViewPagerHeight(0);
    }

    /**
     * Adds the suspended-account view and asks the parent pager to re-measure.
     */
    private void showAccountSuspended()
    {
        View emptyView = getLayoutInflater().inflate(R.layout.view_addons_account_suspended, null);
        llContent.addView(emptyView);

        if(getParentFragment() instanceof  FragmentAddonsMain)
            ((FragmentAddonsMain)getParentFragment()).adjustViewPagerHeight(0);
    }

    /**
     * Rebuilds both category lists from the result, then draws the grid from the non-empty list.
     */
    private void showContent(ParseProvider.AddonsResult addonsResult)
    {
        if(isLayoutInflaterInvalid())
            return;

        StcAddonCategory viewAllAddonCategory = new StcAddonCategory();
        viewAllAddonCategory.setCategory("All");
        viewAllAddonCategory.setLabel(getString(R.string.addons_addon_available_view_all));
        viewAllAddonCategory.setTabDisplay(getString(R.string.addons_addon_available_all));
        viewAllAddonCategory.setIcon("\\uf2b8");

        addonCategoriesNonEmpty.clear();
        addonCategoriesNonEmpty.addAll(addonsResult.addonCategories);
        // Adding at index size() appends, so "All" is the last tile in the grid while it is first
        // in addonCategoriesAll.
        addonCategoriesNonEmpty.add(addonCategoriesNonEmpty.size(), viewAllAddonCategory);

        addonCategoriesAll.clear();
        addonCategoriesAll.addAll(addonsResult.allAddonCategories);
        addonCategoriesAll.add(0, viewAllAddonCategory);

        fillAddonsCategories(0, addonCategoriesNonEmpty);

        // The pager height is adjusted 300 ms later on the main looper, not right away, so it runs
        // after this method has added the tiles.
        new Handler(Looper.getMainLooper()).postDelayed(() ->
        {
            if(getParentFragment() instanceof  FragmentAddonsMain)
                ((FragmentAddonsMain)getParentFragment()).adjustViewPagerHeight(0);

        }, 300);
    }

    /**
     * Each inflated row holds two tiles, and index moves forward by two for a full row. For
     * example, five categories give the rows (0,1), (2,3) and (4 with its second slot hidden). A
     * category whose getEmpty is 1 is greyed out and gets no click listener.
     */
    private void fillAddonsCategories(int index, ArrayList<StcAddonCategory> addonCategories)
    {
        while (index < addonCategories.size())
        {
            if(getContext() == null)
                continue;

            StcAddonCategory addonCategory = addonCategories.get(index);

            View viewAddon = getLayoutInflater().inflate(R.layout.view_addons_addon_category, null);
            llContent.addView(viewAddon);

            ((TextView)viewAddon.findViewById(R.id.txtTitle1)).setText(addonCategory.getLabel());
            viewAddon.findViewById(R.id.txtTitle1).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            ((TextView)viewAddon.findViewById(R.id.txtIcon1)).setText(Environment.getFontIconCode(addonCategory.getIcon()));

            if(addonCategory.getEmpty() == 1)
            {
                viewAddon.findViewById(R.id.clAddon1).setOnClickListener(null);
                viewAddon.findViewById(R.id.clAddon1).setBackgroundResource(R.drawable.container_box_2_greyed);

                ((TextView)viewAddon.findViewById(R.id.txtTitle1)).setTextColor(ContextCompat.getColor(getContext(), R.color.addon_title_disabled));
                ((TextView)viewAddon.findViewById(R.id.txtIcon1)).setTextColor(ContextCompat.getColor(getContext(), R.color.addon_icon_disabled));
            }
            else
            {
                // The tag is the category's position in addonCategoriesAll, found by indexOf. The
                // shared "All" object maps to 0, and a category not found there gets -1, which
                // addonCategoryClick treats as 0.
                viewAddon.findViewById(R.id.clAddon1).setTag(addonCategoriesAll.indexOf(addonCategory));
                viewAddon.findViewById(R.id.clAddon1).setOnClickListener(clickListenerAddonCategory);
                viewAddon.findViewById(R.id.clAddon1).setBackgroundResource(R.drawable.ripple_container_box_2_white);

                ((TextView)viewAddon.findViewById(R.id.txtTitle1)).setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
                ((TextView)viewAddon.findViewById(R.id.txtIcon1)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            }

            if(index + 1 < addonCategories.size())
            {
                StcAddonCategory addonCategory2 = addonCategories.get(index + 1);
                ((TextView)viewAddon.findViewById(R.id.txtTitle2)).setText(addonCategory2.getLabel());
                viewAddon.findViewById(R.id.txtTitle2).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                ((TextView)viewAddon.findViewById(R.id.txtIcon2)).setText(Environment.getFontIconCode(addonCategory2.getIcon()));

                if(addonCategory2.getEmpty() == 1)
                {
                    viewAddon.findViewById(R.id.clAddon2).setOnClickListener(null);
                    viewAddon.findViewById(R.id.clAddon2).setBackgroundResource(R.drawable.container_box_2_greyed);

                    ((TextView)viewAddon.findViewById(R.id.txtTitle2)).setTextColor(ContextCompat.getColor(getContext(), R.color.addon_title_disabled));
                    ((TextView)viewAddon.findViewById(R.id.txtIcon2)).setTextColor(ContextCompat.getColor(getContext(), R.color.addon_icon_disabled));
                }
                else
                {
                    viewAddon.findViewById(R.id.clAddon2).setTag(addonCategoriesAll.indexOf(addonCategory2));
                    viewAddon.findViewById(R.id.clAddon2).setOnClickListener(clickListenerAddonCategory);
                    viewAddon.findViewById(R.id.clAddon2).setBackgroundResource(R.drawable.ripple_container_box_2_white);

                    ((TextView)viewAddon.findViewById(R.id.txtTitle2)).setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
                    ((TextView)viewAddon.findViewById(R.id.txtIcon2)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                }

                // Extra step past the second tile; together with the step below, a full row
                // advances index by 2.
                index++;
            }
            else
            {
                // With an odd number of categories, the last row's second slot is hidden but still
                // takes its space.
                viewAddon.findViewById(R.id.clAddon2).setVisibility(View.INVISIBLE);
            }

            index++;
        }
    }

    /**
     * Linear search of allAddons by part code, case-insensitive; the first match opens the sheet,
     * with prepaid chosen when serviceType equals "prepaid". A null code, no stored result or no
     * match does nothing.
     */
    private void openAddonDetails(String addonPartCode)
    {
        if(addonPartCode == null)
            return;

        if(addonsResult == null || addonsResult.allAddons == null)
            return;

       for (StcAddonAvailable addon : addonsResult.allAddons)
       {
           if(addon.getPartCode().equalsIgnoreCase(addonPartCode))
           {
               showAddonDetailsSheet(
                       addon,
                       addonsResult.selectedMsisdn,
                       addonsResult.serviceType.equalsIgnoreCase("prepaid"),
                       addonsResult.prepaidCurrentBalance,
                       addonsResult.mapBenefitsIcons);

               return;
           }
       }
    }

    /**
     * Opens the category listing at pos, passing the full category list, the MSISDN, the parent's
     * BTL add-ons and any native link. The native link is passed only once, because nativeLink is
     * set to null after it is added.
     */
    private void addonCategoryClick(int pos)
    {
        if(getActivity() == null || getContext() == null || addonCategoriesAll.size() == 0)
            return;

        // -1 comes from a failed match or a missing indexOf entry, and falls back to the "All"
        // entry.
        if(pos == -1)
            pos = 0;

        // tabIdentifier is consumed once, so later loads do not reopen the listing.
        tabIdentifier = null;

        Intent intent = new Intent(getActivity(), ActivityAddonsCategories.class);
        intent.putExtra("POS", pos);
        intent.putExtra("MSISDN", selectedMsisdn);
        intent.putExtra("StcAddonCategoryLIST", addonCategoriesAll);

        if(getParentFragment() instanceof FragmentAddonsMain)
            intent.putExtra("StcAddonAvailableLIST", ((FragmentAddonsMain) getParentFragment()).getBtlAddonsAvailable());

        if(nativeLink != null && nativeLink.length() > 0)
        {
            intent.putExtra("NATIVE_LINK", nativeLink);
            nativeLink = null;
        }

        startActivityForResult(intent, 2047);

        // pos is checked against the list size before the category is read for the analytics
        // label.
        if(getContext() != null && pos < addonCategoriesAll.size())
            Analytics.with(getContext()).track("AO - Addon category card tapped", new Properties().putValue("Label", addonCategoriesAll.get(pos).getCategory()));
    }

    private final OnSingleClickListener clickListenerAddonCategory = new OnSingleClickListener()
    {
        @Override
        public void onPerformClick(View v)
        {
            // The tag is the Integer position set in fillAddonsCategories.
            int pos = (int)v.getTag();

            addonCategoryClick(pos);
        }
    };

    @Override
    protected void goToRechargeMyPrepaidLine()
    {
        if(getParentFragment() instanceof FragmentAddonsMain)
            ((FragmentAddonsMain)getParentFragment()).goToRechargeMyPrepaidLine();
    }

    /**
     * For 2047, the listing's result flags are forwarded to the parent as a home refresh or a
     * prepaid recharge, the refresh being checked first; other request codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 2047)
        {
            if(data != null && data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1)
            {
                if(getParentFragment() != null)
                    ((FragmentBase)getParentFragment()).goBackHomeAndRefresh();
            }
            else if(data != null && data.getIntExtra("GOBACKTORECHARGEMYPREPAID", 0) == 1)
            {
                if(getParentFragment() != null)
                    ((FragmentBase)getParentFragment()).goBackToRechargeMyPrepaid();
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
