/*
 * Supplies one category listing fragment per addon category to a ViewPager2, and builds the custom
 * views for the matching tabs. Each fragment gets the phone number and its own category as
 * arguments. Each created fragment is recorded by position, so the owning screen can reach live
 * fragments through getFragmentById. Item ids equal positions, so a given position always keeps
 * the same id.
 */
package com.selnenia.vivabahrain.feature.addons.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.addons.fragment.FragmentSTCAddonsCategoryListing;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonCategory;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.text.StringEscapeUtils;

// One listing fragment per addon category; created fragments are kept by position
public class AddonsListingsStateAdapter extends FragmentStateAdapter {
    private final Context context;
    private String msisdn;
    private ArrayList<StcAddonCategory> categories;

    /**
     * Keyed by position widened to long; the fragment that was created last for a position
     * replaces the earlier one.
     */
    private final HashMap<Long, Fragment> mapFragments = new HashMap<>();

    public AddonsListingsStateAdapter(String msisdn, ArrayList<StcAddonCategory> categories, @NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.context = fragmentActivity.getBaseContext();
        this.msisdn = msisdn;
        this.categories = categories;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = new FragmentSTCAddonsCategoryListing();
        Bundle arguments = new Bundle();
        arguments.putString("MSISDN", this.msisdn);

        // Get the category info for the fragments
        arguments.putParcelable("StcAddonCategory", categories.get(position));
        fragment.setArguments(arguments);
        if(mapFragments.containsKey(position))
            mapFragments.remove(position);
        // The key is widened to long so it matches the Long keys that getFragmentById looks up.
        mapFragments.put((long) position, fragment);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    // Returns a tab view based on the selected tab position
    public View getTabView(int position, int selectedTabPosition) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        View customTab = mInflater.inflate(R.layout.addons_tab_available, null);
        TextView txtTabTitle = customTab.findViewById(R.id.txtTabTitle);
        // A trailing space is appended to the label.
        txtTabTitle.setText(categories.get(position).getLabel() + " ");

        TextView txtTabIcon = customTab.findViewById(R.id.txtTabIcon);

        // Set the addon categories icon
        if(categories.get(position).getIcon() != null) {
            String addonCategoryIcon = StringEscapeUtils.unescapeJava(categories.get(position).getIcon().replace("\\", "\\u"));
            txtTabIcon.setText(addonCategoryIcon);
        } else txtTabIcon.setVisibility(View.GONE);
        
        // Tabs other than the selected one keep the text color set in the layout.
        if (selectedTabPosition == position) {
            txtTabTitle.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            txtTabIcon.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
        return customTab;
    }

    public Fragment getFragmentById(long id){
        if(!mapFragments.containsKey(id))
            return null;
        return mapFragments.get(id);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
