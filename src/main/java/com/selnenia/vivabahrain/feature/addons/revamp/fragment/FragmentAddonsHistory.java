/*
 * Shows the user's addon purchase history as a column of inflated card views inside a parent
 * FragmentAddonsMain. loadData runs only when the parent reports isTimedOut(). It then loads the
 * history and the available addons from the parent on a worker thread. Back on the UI thread it
 * shows one of three things: an empty view, a suspended-account view, or one card per history
 * entry. Values taken from the results are kept in fields for the click handlers. The empty-state
 * button opens ActivityAddonsCategories, and a history card opens the details sheet. After views
 * are added, the parent's view pager height is adjusted.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.addons.revamp.ActivityAddonsCategories;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonCategory;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonHistory;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class FragmentAddonsHistory extends FragmentAddonsBase {

    /**
     * Holds every view this fragment shows. It is emptied at the start and end of each load.
     */
    private LinearLayout llContent = null;

    private HashMap<String, String> applicationsIcons = null;

    /**
     * Categories from loadAddons, or null when that load gave nothing. They decide the empty-state
     * button and feed openAddonsCategories.
     */
    private ArrayList<StcAddonCategory> addonCategories;
    private HashMap<String, String> mapBenefitsIcons;

    private String serviceType = null;
    private double prepaidCurrentBalance = 0.0;
    private String urlRecharge = null;
    private String msisdn = null;

    @Override
    protected int getContentView() {
        return R.layout.fragment_addons_history;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onInitializeListeners(Context context) {
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        loadComponents();

        // This local shadows the field, but both come from the same view id.
        final ViewGroup llContent = v.findViewById(R.id.llContent);
        llContent.getLayoutTransition().setAnimateParentHierarchy(false);

        loadData();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    public boolean refreshIfNeeded(boolean forceRefresh) {
        loadData();

        return true;
    }

    @Override
    protected void onRefreshNeeded() {
        loadData();
    }

    @Override
    public void update(Object... args) {
        loadData();
    }

    private void loadComponents() {
        llContent = v.findViewById(R.id.llContent);
    }

    private void loadData() {
        // A load proceeds only with a parent that reports isTimedOut(); otherwise the current
        // views stay as they are. The casts assume the parent is a FragmentAddonsMain.
        if (getParentFragment() == null || !((FragmentAddonsMain) getParentFragment()).isTimedOut()) {
            return;
        }

        clearContent();
        ((FragmentAddonsMain) getParentFragment()).removeMajorError();
        showSkeletons();

        new Thread(() -> {
            ParseProvider.AddonsResult result = null;
            // The parent is checked again on the worker because the fragment may detach meanwhile.
            // In that case the result stays null and the empty view is shown.
            if (getParentFragment() != null) {
                result = ((FragmentAddonsMain) getParentFragment()).loadAddonsHistory();
            }

            ParseProvider.AddonsResult addons = null;
            if (getParentFragment() != null) {
                addons = ((FragmentAddonsMain) getParentFragment()).loadAddons();
            }

            final ParseProvider.AddonsResult finalResult = result;
            final ParseProvider.AddonsResult finalAddons = addons;
            handler.post(() -> {
                // Clears again on the UI thread so views added since the load began are removed
                // before new ones go in.
                clearContent();
                // With no history result, the empty view is shown with its button hidden.
                if (finalResult == null) {
                    showNoContent(false);
                    return;
                }

                if (finalResult.accountStatus.equalsIgnoreCase("suspended")) {
                    showAccountSuspended();
                    return;
                }

                // A failed addons load leaves categories null, which keeps the empty-state button
                // hidden.
                addonCategories = finalAddons != null ? finalAddons.addonCategories : null;
                mapBenefitsIcons = finalResult.mapBenefitsIcons;

                applicationsIcons = finalResult.applicationsIcons;
                serviceType = finalResult.serviceType;
                prepaidCurrentBalance = finalResult.prepaidCurrentBalance;

                urlRecharge = finalResult.urlRecharge;
                msisdn = finalResult.selectedMsisdn;

                // size() counts the date buckets, not the entries. A map whose buckets are all
                // empty passes this check and shows no cards, since showContent skips an empty
                // list.
                if (finalResult.addonsHistory.size() == 0) {
                    showNoContent(true);
                    return;
                }

                fillContent(finalResult);
            });
        }).start();
    }

    private void showSkeletons() {
        if (isLayoutInflaterInvalid()) {
            return;
        }

        // No placeholder rows are added here; the list is only cleared.
        llContent.removeAllViews();
    }

    private void clearContent() {
        if (getContext() == null) {
            return;
        }

        llContent.removeAllViews();
    }

    private void showNoContent(boolean hasHistory) {
        if (isLayoutInflaterInvalid()) {
            return;
        }

        final View noContent = getLayoutInflater().inflate(R.layout.view_addons_empty, null);
        llContent.addView(noContent);

        // The button is visible only when history loaded and at least one category exists.
        // INVISIBLE keeps its space in the layout.
        noContent.findViewById(R.id.btnAct).setVisibility(hasHistory && addonCategories != null && addonCategories.size() > 0 ? View.VISIBLE : View.INVISIBLE);

        noContent.findViewById(R.id.btnAct).setOnClickListener(view -> {
            openAddonsCategories();
        });

        llContent.setBackgroundColor(Color.TRANSPARENT);

        if (getParentFragment() instanceof FragmentAddonsMain) {
            ((FragmentAddonsMain) getParentFragment()).adjustViewPagerHeight(2);
        }
    }

    private void openAddonsCategories() {
        if (getActivity() == null || getContext() == null) {
            return;
        }

        final ArrayList<StcAddonCategory> categories = new ArrayList<>();

        // addonCategories is not null-checked here. The button that calls this is visible only
        // when it is non-null.
        for (StcAddonCategory category : addonCategories) {
            // Keeps only categories whose getEmpty() is 0. If none remain, no screen is opened.
            if (category.getEmpty() == 0) {
                categories.add(category);
            }
        }

        if (categories.size() == 0) {
            return;
        }

        // A synthetic "All" entry is put at index 0, and POS 0 selects it in the opened activity.
        final StcAddonCategory category = new StcAddonCategory();

        category.setCategory("All");
        category.setLabel(getString(R.string.addons_addon_available_all));
        category.setTabDisplay(getString(R.string.addons_addon_available_all));
        category.setIcon("\\uf2b8");

        categories.add(0, category);

        final Intent intent = new Intent(getActivity(), ActivityAddonsCategories.class);
        intent.putExtra("POS", 0);
        intent.putExtra("MSISDN", msisdn);

        intent.putExtra("StcAddonCategoryLIST", categories);
        // Request code 2047; onActivityResult here only defers to the superclass.
        startActivityForResult(intent, 2047);

        // The "All" entry makes the size at least 1 here, so the category event always reports the
        // "All" label.
        if (getContext() != null && categories.size() > 0) {
            Analytics.with(getContext()).track("ADD - Category Clicked", new Properties().putValue("Category name", categories.get(0).getLabel()));
            Analytics.with(getContext()).track("Add_On_Clicked");
        }
    }

    private void showAccountSuspended() {
        if (isLayoutInflaterInvalid()) {
            return;
        }

        final View suspended = getLayoutInflater().inflate(R.layout.view_addons_account_suspended, null);
        llContent.addView(suspended);

        llContent.setBackgroundColor(Color.TRANSPARENT);

        if (getParentFragment() instanceof FragmentAddonsMain) {
            ((FragmentAddonsMain) getParentFragment()).adjustViewPagerHeight(2);
        }
    }

    private void fillContent(final ParseProvider.AddonsResult addons) {
        if (isLayoutInflaterInvalid() || getContext() == null) {
            return;
        }

        final ArrayList<StcAddonHistory> history = new ArrayList<>();

        // Buckets are joined in the fixed order today, yesterday, last_week, last_month, older.
        // Missing buckets are skipped, and other keys are ignored.
        if (addons.addonsHistory.get("today") != null) {
            history.addAll(Objects.requireNonNull(addons.addonsHistory.get("today")));
        }

        if (addons.addonsHistory.get("yesterday") != null) {
            history.addAll(Objects.requireNonNull(addons.addonsHistory.get("yesterday")));
        }

        if (addons.addonsHistory.get("last_week") != null) {
            history.addAll(Objects.requireNonNull(addons.addonsHistory.get("last_week")));
        }

        if (addons.addonsHistory.get("last_month") != null) {
            history.addAll(Objects.requireNonNull(addons.addonsHistory.get("last_month")));
        }

        if (addons.addonsHistory.get("older") != null) {
            history.addAll(Objects.requireNonNull(addons.addonsHistory.get("older")));
        }

        showContent(history);
    }

    private void showContent(ArrayList<StcAddonHistory> addons) {
        if (addons != null && addons.size() > 0) {
            for (StcAddonHistory addon : addons) {
                llContent.addView(getHistoryAddonView(addon));
            }

            // The height is adjusted 300 ms later rather than at once. The parent check is
            // repeated then, since the fragment may have detached.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (getParentFragment() instanceof FragmentAddonsMain) {
                    ((FragmentAddonsMain) getParentFragment()).adjustViewPagerHeight(2);
                }
            }, 300);
        }
    }

    private View getHistoryAddonView(final StcAddonHistory addon) {
        // Inflated with no parent, then added to llContent by showContent.
        View view = getLayoutInflater().inflate(R.layout.view_addons_addon, null);

        // The active and tag labels are hidden on history cards.
        view.findViewById(R.id.txtAddonActive).setVisibility(View.GONE);
        view.findViewById(R.id.txtAddonTag).setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.txtAddonName)).setText(addon.getDisplayName());
        view.findViewById(R.id.txtAddonName).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        String period = addon.getValidityText(getString(R.string.addons_addon_recurring), "");

        // An empty validity text is blanked and made INVISIBLE, so the card keeps its height.
        if (period != null && period.length() > 0) {
            ((TextView) view.findViewById(R.id.txtAddonPeriod)).setText(period);
        } else {
            ((TextView) view.findViewById(R.id.txtAddonPeriod)).setText("");
            view.findViewById(R.id.txtAddonPeriod).setVisibility(View.INVISIBLE);
        }

        // A price of 0.0 shows the free label. Otherwise stripTrailingZeros drops zero decimals
        // before formatting, so 2.0 becomes 2, and toPlainString avoids exponent notation.
        String price = addon.getPrice() == 0.0 ? getString(R.string.addons_addon_price_free) :
                String.format(getString(R.string.addons_addon_price),
                        Environment.formatBigDecimal(BigDecimal.valueOf(addon.getPrice()).stripTrailingZeros(), 0).toPlainString());
        ((TextView) view.findViewById(R.id.txtAddonPrice)).setText(price);

        ((TextView) view.findViewById(R.id.txtAddonLabel)).setText(addon.getIconText());

        // The tag carries the addon, so the single shared listener knows which card was tapped.
        view.findViewById(R.id.llClick).setTag(addon);
        view.findViewById(R.id.llClick).setOnClickListener(clickListenerAddon);

        return view;
    }

    private final View.OnClickListener clickListenerAddon = view -> addonClick((StcAddonHistory) view.getTag());

    @Override
    protected void goToRechargeMyPrepaidLine() {
        if (getParentFragment() instanceof FragmentAddonsMain) {
            ((FragmentAddonsMain) getParentFragment()).goToRechargeMyPrepaidLine();
        }
    }

    private void addonClick(StcAddonHistory addon) {
        if (getActivity() == null || getParentFragment() == null) {
            return;
        }

        // serviceType is assigned in the same UI step that creates the cards, before any card can
        // be tapped.
        showAddonDetailsSheet(addon, msisdn, serviceType.equalsIgnoreCase("prepaid"), prepaidCurrentBalance, mapBenefitsIcons);
    }
}
