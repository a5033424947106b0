/*
 * Supplies a ViewPager2 with ticket-listing fragments, one per tab, and builds the custom views
 * for those tabs. Each created fragment gets its tab label under the "TAB" argument and is stored
 * in mapFragments by position, so callers can fetch the page with getFragmentById. getTabView
 * works apart from paging: it inflates a tab layout and shows it in the primary color when its
 * index equals the current index.
 */
package com.selnenia.vivabahrain.feature.helpcenter.adapter;

import android.annotation.SuppressLint;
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
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.helpcenter.fragment.FragmentTicketsListing;

import java.util.HashMap;

public class HelpCenterCasesStateAdapter extends FragmentStateAdapter {

    private final Context context;
    private String[] tabs;

    /**
     * Keyed by the page position widened to long; lookups must pass a long to match.
     */
    private final HashMap<Long, Fragment> mapFragments = new HashMap<>();

    public HelpCenterCasesStateAdapter(@NonNull String[] tabs, @NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.tabs = tabs;
        this.context = fragmentActivity.getBaseContext();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = new FragmentTicketsListing();

        Bundle bundle = new Bundle();
        bundle.putString("TAB",tabs[position]);
        fragment.setArguments(bundle);

        if (mapFragments.containsKey(position)) mapFragments.remove(position);
        // A later creation for the same position overwrites the earlier entry, so the map holds
        // the most recently created fragment for each page.
        mapFragments.put((long) position, fragment);

        return fragment;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // The page count is fixed at three, so createFragment reads tabs only at indexes 0 to 2.
        return 3;
    }

    public View getTabView(String title, String fontAwesome, int index, int currentIndex) {
        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.tab_helpcenter_cases, null);
        TextView txtTabTitle = view.findViewById(R.id.txtTabTitle);
        TextView txtTabIcon = view.findViewById(R.id.txtTabIcon);

        // With an icon name, a trailing space separates the title from the glyph; without one, the
        // icon view is hidden.
        if (fontAwesome != null) {
            txtTabTitle.setText(title + " ");
            txtTabIcon.setText(Environment.getFontIconCode(fontAwesome));
        } else {
            txtTabTitle.setText(title);
            txtTabIcon.setVisibility(View.GONE);
        }

        // Only the selected tab is recolored; the others keep the layout's default colors because
        // each view is freshly inflated.
        if (currentIndex == index) {
            txtTabTitle.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            txtTabIcon.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
        return view;
    }

    /**
     * Returns null for a position whose fragment has not been created.
     */
    public Fragment getFragmentById(long id) {
        if (!mapFragments.containsKey(id)) return null;
        return mapFragments.get(id);
    }
}
