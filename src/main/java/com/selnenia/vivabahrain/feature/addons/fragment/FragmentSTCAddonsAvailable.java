/*
 * Shows the add-on categories a subscriber can buy as a grid of two tiles per row, plus a fixed
 * promotions tile. While data loads it shows skeleton placeholders. loadData fetches the
 * categories from the parent FragmentSTCAddons on a worker thread, then posts back to `handler` to
 * clear the view. It then shows either a suspended view, a no-content view, or the filled grid.
 * Tapping a tile, or a pending tabIdentifier after a load, opens ActivitySTCAddonsListings with
 * request code 2047. onActivityResult turns that activity's result flags into navigation calls on
 * the parent.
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
import com.selnenia.vivabahrain.feature.addons.ActivitySTCAddonsListings;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonCategory;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class FragmentSTCAddonsAvailable extends FragmentBase {

    /**
     * Subscriber number taken from the "MSISDN" argument or update(), and forwarded to the listing
     * activity.
     */
    private String selectedMsisdn;
    /**
     * Set by onInitialize so that the first loadData reuses the skeletons already on screen
     * instead of clearing and redrawing them.
     */
    private boolean showingSkeletons = false;

    /**
     * Last result that had content, kept so the click handlers can rebuild the list of non-empty
     * categories; it is left unchanged when a load ends suspended or empty.
     */
    private ParseProvider.AddonsResult addons;
    /**
     * Synthetic category for the promotions tile, rebuilt on every fillContent; when set, the
     * click handlers put it at index 0 of the category list.
     */
    private StcAddonCategory categoryPromotions = null;

    //Layout
    private LinearLayout llAvailableAddons = null;

    /**
     * Inflated on demand and held here so clearContent can remove it from llContent; null when not
     * shown.
     */
    private View viewNocontent = null;
    private View viewAccountSuspended = null;

    /**
     * Category name to open automatically once the next load finishes, compared
     * case-insensitively; "promotions" opens the promotions tile.
     */
    private String tabIdentifier = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2047 is the request code both click handlers use to start
        // ActivitySTCAddonsListings, so only its result flags are handled here.
        switch (requestCode) {
            case 2047:
                // The "go home and refresh" flag is checked first, so if both flags are 1 only
                // goBackHomeAndRefresh runs.
                if (data != null && data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
                    if (getParentFragment() != null)
                        ((FragmentBase) getParentFragment()).goBackHomeAndRefresh();
                } else if (data != null && data.getIntExtra("GOBACKTORECHARGEMYPREPAID", 0) == 1) {
                    if (getParentFragment() != null)
                        ((FragmentBase) getParentFragment()).goBackToRechargeMyPrepaid();
                }
                break;
            default:
                // Other request codes go to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {

        //region get components from layout
        loadComponents();

        // Both values may be absent, leaving the fields null until update() supplies them.
        if (getArguments() != null) {
            selectedMsisdn = getArguments().getString("MSISDN");
            tabIdentifier = getArguments().getString("TAB_IDENTIFIER");
        }

        //Not animate parent hierarchy
        ViewGroup llContent = v.findViewById(R.id.llContent);
        // Stops llContent's layout transition from animating its ancestors when the no-content or
        // suspended view is added or removed.
        llContent.getLayoutTransition().setAnimateParentHierarchy(false);

        // clear the whole content
        clearContent();

        //Remove major error
        if (getParentFragment() != null) {
            ((FragmentSTCAddons) getParentFragment()).removeMajorError();
        }

        //show skeletons
        showSkeletons();
        // The first loadData call sees this flag, skips the clear-and-redraw step and resets the
        // flag.
        showingSkeletons = true;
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
    protected int getContentView() {
        return R.layout.fragment_stc_addons_available;
    }

    @Override
    public boolean refreshIfNeeded(boolean forceRefresh) {
        // forceRefresh is ignored; every call reloads and reports true.
        loadData();
        return (true);
    }

    @Override
    protected void onRefreshNeeded() {
        loadData();
    }

    @Override
    public void update(Object... args) {
        // args[0] must be the number as a String; an optional args[1] replaces tabIdentifier
        // before the reload.
        selectedMsisdn = (String) args[0];
        if (args.length > 1)
            tabIdentifier = (String) args[1];

        loadData();
    }

    //region loadComponents
    private void loadComponents() {
        llAvailableAddons = v.findViewById(R.id.llAvailableAddons);
    }
    //endregion

    //region loadData
    private void loadData() {

        // Data comes from the parent, so with no parent nothing loads and the view stays as it is.
        if (getParentFragment() == null)
            return;

        // Only the first call after onInitialize finds skeletons already drawn; every later call
        // redraws them so the user sees a loading state on each refresh.
        if (!showingSkeletons) {
            //Clear the whole content
            clearContent();

            //Remove major error
            ((FragmentSTCAddons) getParentFragment()).removeMajorError();

            //show skeltons
            showSkeletons();
        } else {
            showingSkeletons = false;
        }

        //Perform
        final FragmentSTCAddons parent = (FragmentSTCAddons) getParentFragment();
        // The parent is captured before the thread starts because loadAddons runs off the main
        // thread, and the view work is posted back through `handler`.
        new Thread(() -> {
            //Get the addons
            final ParseProvider.AddonsResult addons = parent.loadAddons();
            // With a null result nothing is posted, so the skeletons stay on screen.
            if (null == addons) return;

            //Fill the content
            handler.post(() -> {
                //clear the whole content
                clearContent();

                // if account status is suspend then show suspend page
                if (addons.accountStatus.equalsIgnoreCase("suspended")) {
                    // Suspension is checked before emptiness, so a suspended account shows only
                    // the suspended view even when categories exist.
                    showAccountSuspended();
                    return;
                }

                //Verify that we have content
                if (addons.promotedAddons.size() == 0 && addons.addonCategories.size() == 0) {
                    // Only when both the promoted and the category lists are empty does the
                    // no-content view replace the grid.
                    showNoContent();
                    return;
                }

                //Save internally
                FragmentSTCAddonsAvailable.this.addons = addons;

                //Fill the content
                fillContent(addons);
                // The promotions check runs inside the category loop, so with an empty category
                // list nothing opens automatically.
                if (tabIdentifier != null) {
                    int counter = 0;
                    for (StcAddonCategory category : addons.addonCategories) {
                        // categoryPromotions is set by fillContent above, so a "promotions"
                        // identifier opens the promotions listing on the first pass.
                        if (categoryPromotions != null) {
                            if (tabIdentifier.equalsIgnoreCase("promotions")) {
                                addonPromotionsClick(categoryPromotions);
                                break;
                            }
                        }
                        // counter counts only non-empty categories, the same numbering
                        // fillAddonsCategories uses for tile tags. For example, with [A, B(empty),
                        // C] and identifier "C", A gives 0, B is skipped and C is found at 1.
                        if (category.getEmpty() == 0) {
                            if (category.getCategory().equalsIgnoreCase(tabIdentifier)) {
                                addonCategoryClick(counter);
                                break;
                            }
                            counter++;
                        }
                    }
                    // tabIdentifier is consumed once, so later loads do not reopen the listing.
                    tabIdentifier = null;
                }
            });
        }).start();
    }
    //endregion

    //region showSkeletons/clearContent
    private void showSkeletons() {
        //Invalid inflate
        if (isLayoutInflaterInvalid())
            return;

        //Promoted
        ((SkeletonLayout) v.findViewById(R.id.skeletonAvailableAddons)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.skeletonPromotion)).showSkeleton();

        //region Bundle section
        View addons_item_available = getLayoutInflater().inflate(R.layout.addons_item_available, null);
        // Two placeholder rows, each with two skeleton tiles, fill the grid while data loads.
        llAvailableAddons.addView(addons_item_available);

        ((SkeletonLayout) addons_item_available.findViewById(R.id.skeletonIcon1)).showSkeleton();
        ((SkeletonLayout) addons_item_available.findViewById(R.id.skeletonTitle1)).showSkeleton();
        ((SkeletonLayout) addons_item_available.findViewById(R.id.skeletonIcon2)).showSkeleton();
        ((SkeletonLayout) addons_item_available.findViewById(R.id.skeletonTitle2)).showSkeleton();

        addons_item_available = getLayoutInflater().inflate(R.layout.addons_item_available, null);
        llAvailableAddons.addView(addons_item_available);
        ((SkeletonLayout) addons_item_available.findViewById(R.id.skeletonIcon1)).showSkeleton();
        ((SkeletonLayout) addons_item_available.findViewById(R.id.skeletonTitle1)).showSkeleton();
        ((SkeletonLayout) addons_item_available.findViewById(R.id.skeletonIcon2)).showSkeleton();
        ((SkeletonLayout) addons_item_available.findViewById(R.id.skeletonTitle2)).showSkeleton();

        //endregion
    }

    /**
     * Returns the screen to the normal grid layout, undoing anything showNoContent or
     * showAccountSuspended hid or added.
     */
    private void clearContent() {
        //region Clear
        llAvailableAddons.removeAllViews();

        // These sections are hidden by the no-content and suspended views, so they are made
        // visible again before any new state is drawn.
        v.findViewById(R.id.clAvailableAddons).setVisibility(View.VISIBLE);
        v.findViewById(R.id.llSeperatorCurrentActiveRecurrent).setVisibility(View.VISIBLE);
        v.findViewById(R.id.skeletonPromotion).setVisibility(View.VISIBLE);

        //Nocontent
        if (null != viewNocontent) {
            ((LinearLayout) v.findViewById(R.id.llContent)).removeView(viewNocontent);
            // Clearing the reference lets the next state inflate a fresh view and keeps removeView
            // from running twice on the same view.
            viewNocontent = null;
        }

        //Account suspended
        if (null != viewAccountSuspended) {
            ((LinearLayout) v.findViewById(R.id.llContent)).removeView(viewAccountSuspended);
            viewAccountSuspended = null;
        }
        //endregion
    }
    //endregion

    //region showNoContent
    private void showNoContent() {
        // Inflated without a parent, so its layout params come from addView into the LinearLayout;
        // that is what makes the cast below valid.
        viewNocontent = getLayoutInflater().inflate(R.layout.addons_view_noaddons, null);

        //Hide skletons
        v.findViewById(R.id.clAvailableAddons).setVisibility(View.GONE);
        v.findViewById(R.id.llSeperatorCurrentActiveRecurrent).setVisibility(View.GONE);
        v.findViewById(R.id.skeletonPromotion).setVisibility(View.GONE);

        ((LinearLayout) v.findViewById(R.id.llContent)).addView(viewNocontent);
        // The top margin can only be set after addView has supplied LinearLayout params.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewNocontent.getLayoutParams();
        params.topMargin = (int) getResources().getDimension(R.dimen.generic_padding_10);
        viewNocontent.setLayoutParams(params);
    }
    //endregion

    //region showAccountSuspended
    private void showAccountSuspended() {
        // Same steps as showNoContent, using the suspended-account layout in place of the
        // no-content one.
        viewAccountSuspended = getLayoutInflater().inflate(R.layout.view_addons_account_suspended, null);


        //Hide skletons
        v.findViewById(R.id.clAvailableAddons).setVisibility(View.GONE);
        v.findViewById(R.id.llSeperatorCurrentActiveRecurrent).setVisibility(View.GONE);
        v.findViewById(R.id.skeletonPromotion).setVisibility(View.GONE);
        ((LinearLayout) v.findViewById(R.id.llContent)).addView(viewAccountSuspended);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewAccountSuspended.getLayoutParams();
        params.topMargin = (int) getResources().getDimension(R.dimen.generic_padding_10);
        viewAccountSuspended.setLayoutParams(params);
    }
    //endregion

    //region fillContent
    private void fillContent(final ParseProvider.AddonsResult addons) {
        // When isLayoutInflaterInvalid reports true the skeletons stay and categoryPromotions is
        // left as it was.
        if (isLayoutInflaterInvalid())
            return;

        //Hide skletons
        ((SkeletonLayout) v.findViewById(R.id.skeletonAvailableAddons)).showOriginal();
        ((SkeletonLayout) v.findViewById(R.id.skeletonPromotion)).showOriginal();

        //region Promotion section.
        View viewPromotions = v.findViewById(R.id.incPromotion);

        //Fill the data
        categoryPromotions = new StcAddonCategory();
        // The name "Promotions" is what a "promotions" tabIdentifier matches case-insensitively;
        // the label shown comes from string resources.
        categoryPromotions.setCategory("Promotions");
        categoryPromotions.setLabel(getString(R.string.addons_available_addons_promotions));
        categoryPromotions.setIcon("\\uf2ce");
        // The tag is a StcAddonCategory rather than an Integer; the shared click listener uses
        // that to route this tile to addonPromotionsClick.
        viewPromotions.setTag(categoryPromotions);
        viewPromotions.setOnClickListener(clickListenerAddonCategory);
        //endregion

        //region Categories
        fillAddonsCategories(0, addons.addonCategories);
        //endregion
    }
    //endregion

    //region fillAddonsCategories
    private void fillAddonsCategories(int addonsIndex, ArrayList<StcAddonCategory> categories) {
        //region Variable
        View addons_item_available;
        //endregion

        // Position among the clickable (non-empty) categories, used as the click tag
        int tagIndex = addonsIndex;

        //Loop the categories, two per row
        StcAddonCategory category;
        StcAddonCategory category2;
        // Builds rows of two tiles starting at addonsIndex. With 3 categories, row one holds
        // indexes 0 and 1, and row two holds index 2 with its second tile made invisible.
        int addonCategoryIndex = addonsIndex;
        // Stops early if the fragment loses its context mid-loop, leaving a partly built grid.
        while (addonCategoryIndex < categories.size()) {
            //region Verify that the current context is attached to this fragment
            if (getContext() == null)
                return;
            //endregion

            //Get the category
            category = categories.get(addonCategoryIndex);

            //Add the category to the list
            addons_item_available = getLayoutInflater().inflate(R.layout.addons_item_available, null);
            // Each row reuses the same two-tile layout the skeletons use, here filled with real
            // data.
            llAvailableAddons.addView(addons_item_available);
            ((TextView) addons_item_available.findViewById(R.id.txtTitle1)).setText(category.getLabel());
            addons_item_available.findViewById(R.id.txtTitle1).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            ((TextView) addons_item_available.findViewById(R.id.txtIcon1)).setText(Environment.getFontIconCode(category.getIcon()));

            // Check if the category is an empty box
            if (category.getEmpty() == 1) {
                //Set values
                addons_item_available.findViewById(R.id.clAddon1).setOnClickListener(null);
                // Empty categories are drawn greyed with no click listener and get no tag index,
                // so they never reach the listing list.
                addons_item_available.findViewById(R.id.clAddon1).setBackgroundResource(R.drawable.container_box_2_greyed);
                ((TextView) addons_item_available.findViewById(R.id.txtTitle1)).setTextColor(ContextCompat.getColor(getContext(), R.color.addon_title_disabled));
                ((TextView) addons_item_available.findViewById(R.id.txtIcon1)).setTextColor(ContextCompat.getColor(getContext(), R.color.addon_icon_disabled));
            } else {
                //Set the tag parameter
                addons_item_available.findViewById(R.id.clAddon1).setTag(tagIndex);
                // The Integer tag is this category's position among non-empty categories, which
                // addonCategoryClick then shifts past the promotions entry.
                addons_item_available.findViewById(R.id.clAddon1).setOnClickListener(clickListenerAddonCategory);
                addons_item_available.findViewById(R.id.clAddon1).setBackgroundResource(R.drawable.ripple_container_box_2_white);
                ((TextView) addons_item_available.findViewById(R.id.txtTitle1)).setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
                ((TextView) addons_item_available.findViewById(R.id.txtIcon1)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                tagIndex++;
            }

            // Check if there is a next category for the second slot of the row
            int nextIndex = addonCategoryIndex + 1;
            // A second tile is filled only when another category follows; otherwise the row's
            // second slot is hidden.
            if (nextIndex < categories.size()) {
                //Get the category
                category2 = categories.get(nextIndex);

                //Add the category to the list
                ((TextView) addons_item_available.findViewById(R.id.txtTitle2)).setText(category2.getLabel());
                addons_item_available.findViewById(R.id.txtTitle2).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                ((TextView) addons_item_available.findViewById(R.id.txtIcon2)).setText(Environment.getFontIconCode(category2.getIcon()));

                // Check if the category is an empty box
                if (category2.getEmpty() == 1) {
                    //Set values
                    addons_item_available.findViewById(R.id.clAddon2).setOnClickListener(null);
                    addons_item_available.findViewById(R.id.clAddon2).setBackgroundResource(R.drawable.container_box_2_greyed);
                    ((TextView) addons_item_available.findViewById(R.id.txtTitle2)).setTextColor(ContextCompat.getColor(getContext(), R.color.addon_title_disabled));
                    ((TextView) addons_item_available.findViewById(R.id.txtIcon2)).setTextColor(ContextCompat.getColor(getContext(), R.color.addon_icon_disabled));
                } else {
                    //Set the tag parameter
                    addons_item_available.findViewById(R.id.clAddon2).setTag(tagIndex);
                    addons_item_available.findViewById(R.id.clAddon2).setOnClickListener(clickListenerAddonCategory);
                    addons_item_available.findViewById(R.id.clAddon2).setBackgroundResource(R.drawable.ripple_container_box_2_white);
                    ((TextView) addons_item_available.findViewById(R.id.txtTitle2)).setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
                    ((TextView) addons_item_available.findViewById(R.id.txtIcon2)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                    tagIndex++;
                }
                // Both slots were used, so the next row starts two categories further on.
                addonCategoryIndex += 2;
            } else {
                // INVISIBLE rather than GONE keeps the first tile at half width like the other
                // rows.
                addons_item_available.findViewById(R.id.clAddon2).setVisibility(View.INVISIBLE);
                // nextIndex equals categories.size() here, so the loop ends.
                addonCategoryIndex = nextIndex;
            }

        }
    }
    //endregion

    //region addonCategoryClick
    private void addonCategoryClick(int addonCategoryPosition) {
        //Verify that we have an activity
        if (getActivity() == null || getContext() == null)
            return;

        //Collect the valid addons only
        final ArrayList<StcAddonCategory> categories = new ArrayList<>();

        // Put the promotions category first when it exists
        if (categoryPromotions != null) {
            // With promotions at index 0, every tag index is shifted by one. For example, tag 1
            // becomes POS 2 in the list [Promotions, A, C].
            categories.add(0, categoryPromotions);
            addonCategoryPosition = addonCategoryPosition + 1;
        }

        // Rebuilt from the saved result on each click, keeping only non-empty categories in the
        // same order the tags were assigned.
        for (StcAddonCategory category : addons.addonCategories) {
            //Add the category
            if (category.getEmpty() == 0)
                categories.add(category);
        }

        //Display the listing page
        Intent intent = new Intent(getActivity(), ActivitySTCAddonsListings.class);
        // POS tells the listing activity which entry of the passed list to open first.
        intent.putExtra("POS", addonCategoryPosition);
        intent.putExtra("MSISDN", selectedMsisdn);
        // ArrayList goes through Intent's Serializable overload of putExtra.
        intent.putExtra("StcAddonCategoryLIST", categories);
        // The result comes back to onActivityResult under request code 2047.
        startActivityForResult(intent, 2047);

        if (getContext() != null) {
            int currentPosition = addonCategoryPosition;
            // find the current Clicked item from categories
            if (currentPosition < categories.size()) {

                Analytics.with(getContext()).track("ADD - Category Clicked",
                        new Properties().putValue("Category name", categories.get(currentPosition).getLabel()));
                Analytics.with(getContext()).track("Add_On_Clicked");
            }
        }
    }
    //endregion

    //region addonPromotionsClick
    private void addonPromotionsClick(StcAddonCategory promotionslabel) {
        //Verify that we have an activity
        if (getActivity() == null || getContext() == null)
            return;

        //Display the listing page
        Intent intent = new Intent(getActivity(), ActivitySTCAddonsListings.class);
        // The promotions entry is always first in the list built below, so position 0 opens it.
        intent.putExtra("POS", 0);
        intent.putExtra("MSISDN", selectedMsisdn);
        final ArrayList<StcAddonCategory> categories = new ArrayList<>();
        // The same list shape as addonCategoryClick, with promotions first and then non-empty
        // categories, so listing positions agree between both entry points.
        categories.add(0, promotionslabel);
        for (StcAddonCategory category : addons.addonCategories) {
            if (category.getEmpty() == 0)
                categories.add(category);
        }
        intent.putExtra("StcAddonCategoryLIST", categories);
        startActivityForResult(intent, 2047);

        if (getContext() != null) {

            Analytics.with(getContext()).track("ADD - Category Clicked",
                    new Properties().putValue("Category name", promotionslabel.getLabel()));
        }
    }
    //endregion

    //region Click
    private final View.OnClickListener clickListenerAddonCategory = v -> {
        // Promotions tiles carry a StcAddonCategory tag and category tiles an Integer, so the tag
        // type picks the handler.
        if (v.getTag() instanceof StcAddonCategory) {
            addonPromotionsClick((StcAddonCategory) v.getTag());
        } else {
            // Unboxes the Integer tag set in fillAddonsCategories, which is the position among
            // non-empty categories.
            addonCategoryClick((int) v.getTag());
        }
    };
    //endregion
}
