/*
 * Pages through a list of image strings in a ViewPager2, with one FragmentArticleMediaImage per
 * entry that receives its string under the "IMAGE" argument. Created fragments are stored by
 * position, so getFragmentById can return the page backing an index, or null if none was created.
 */
package com.selnenia.vivabahrain.feature.helpcenter.adapter;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selnenia.vivabahrain.feature.helpcenter.fragment.FragmentArticleMediaImage;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageMediaAdapter extends FragmentStateAdapter {

    private final Context context;
    private ArrayList<String> images;
    private final HashMap<Long, Fragment> mapFragments;


    public ImageMediaAdapter(ArrayList<String> images, @NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        mapFragments =  new HashMap<>();
        context = fragmentActivity.getBaseContext();
        this.images = images;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = new FragmentArticleMediaImage();

        Bundle bundle = new Bundle();
        bundle.putString("IMAGE", images.get(position));
        fragment.setArguments(bundle);

        if (mapFragments.containsKey(position)) mapFragments.remove(position);
        // Overwrites any earlier fragment for this position; for example, if page 2 is created
        // again, the map then returns the newer fragment.
        mapFragments.put((long) position, fragment);

        return fragment;
    }

    @Override
    public int getItemCount() {
        // The page count follows the list size, so an empty list shows no pages.
        return images.size();
    }

    @Override
    public long getItemId(int i) {
        // Ids equal positions, which matches the long keys used in mapFragments.
        return i;
    }

    public Fragment getFragmentById(long id) {
        // Explicitly check if we have that fragment
        if (!mapFragments.containsKey(id)) return null;

        // Get the fragment from the map
        return mapFragments.get(id);
    }

}
