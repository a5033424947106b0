/*
 * Feeds a ViewPager2 with one FragmentAddonsCategoryListing per category, passing the msisdn and
 * the category in the fragment arguments. Item ids equal positions, and the fragments it creates
 * are cached by id in mapFragments so that getFragmentById can return a page's fragment. When the
 * cache is short, entries are refilled by looking fragments up by tag in the activity's
 * FragmentManager. getTabView builds the matching tab view and colours it when its position is the
 * selected one.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.feature.addons.revamp.fragment.FragmentAddonsCategoryListing;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

public class FragmentAdapterAddonsCategories extends FragmentStateAdapter {

    /**
     * Keyed by item id, which equals position; getFragmentById fills in missing keys.
     */
    private final HashMap<Long, Fragment> mapFragments = new HashMap<>();

    private final String msisdn;
    private final ArrayList<StcAddonCategory> categories;
    private final FragmentActivity fragmentActivity;
    private final Context context;

    public FragmentAdapterAddonsCategories(String msisdn, ArrayList<StcAddonCategory> categories, @NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.fragmentActivity = fragmentActivity;
        this.context = fragmentActivity.getBaseContext();
        this.msisdn = msisdn;
        this.categories = categories;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        FragmentAddonsCategoryListing fragment = new FragmentAddonsCategoryListing();
        Bundle bundle = new Bundle();
        bundle.putString("MSISDN", msisdn);
        bundle.putParcelable("StcAddonCategory", categories.get(position));
        fragment.setArguments(bundle);
        // The newest fragment for a position replaces any earlier one in the cache.
        mapFragments.remove((long) position);
        mapFragments.put((long) position, fragment);
        return fragment;
    }

    @Override
    public long getItemId(int position) {
        // Because ids equal positions, the cache and the tag lookup can both use the position as
        // the key.
        return position;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public View getTabView(int position, int selectedPosition) {
        View view = LayoutInflater.from(context).inflate(R.layout.addons_tab_available, null);
        TextView title = view.findViewById(R.id.txtTabTitle);
        // A space is appended after the tab title text.
        title.setText(categories.get(position).getTabDisplay() + " ");

        TextView icon = view.findViewById(R.id.txtTabIcon);
        if (categories.get(position).getIcon() != null) {
            String unicode = StringEscapeUtils.unescapeJava(categories.get(position).getIcon().replace("\\", "\\u"));
            icon.setText(unicode);
        } else {
            icon.setVisibility(View.GONE);
        }

        // Only the selected tab is recoloured; other tabs keep the colours from the layout.
        if (selectedPosition  == position) {
            title.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            icon.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }

        return view;
    }

    /**
     * Returns null when no fragment for the id is cached or can be found by tag.
     */
    public Fragment getFragmentById(long id) {
        updateMapFragments();
        if (!mapFragments.containsKey(id)) {
            return null;
        }
        return mapFragments.get(id);
    }

    private void updateMapFragments(){
        // The lookup is skipped once the cache holds as many entries as there are pages.
        if(mapFragments.size() == getItemCount()) {
            return;
        }

        if(fragmentActivity == null || fragmentActivity.getSupportFragmentManager() == null){
            return;
        }

        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        if(fragmentManager != null) {
            // Missing entries are filled from the tag the adapter gives each fragment ("f" + item id),
            // so the keys follow the tab positions.
            for (long i = 0; i < getItemCount(); i++) {
                if (!mapFragments.containsKey(i)) {
                    Fragment fragment = fragmentManager.findFragmentByTag("f" + i);
                    if (fragment != null) {
                        mapFragments.put(i, fragment);
                    }
                }
            }
        }
    }
}
