/*
 * Pager adapter that shows one image per string in the list. Each page is an image fragment that
 * gets that string and a shared id as arguments. It remembers the fragment created for each
 * position so callers can fetch it later with getFragmentById.
 */
package com.selnenia.vivabahrain.feature.ekyc3.data;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selnenia.vivabahrain.feature.helpcenter.fragment.FragmentArticleMediaImage;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterDeviceImage extends FragmentStateAdapter {

    private ArrayList<String> images;
    private String id;

    private final Context context;
    /**
     * Keyed by the position widened to long, the same value getItemId returns. Each key holds the
     * latest fragment created for that position.
     */
    private final HashMap<Long, Fragment> mapFragments = new HashMap<>();

    public AdapterDeviceImage(String id, ArrayList<String> images, @NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.context = fragmentActivity.getBaseContext();
        this.images = images;
        this.id = id;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        FragmentArticleMediaImage fragmentArticleImage = new FragmentArticleMediaImage();
        Bundle bundle = new Bundle();
        bundle.putString("IMAGE", images.get(position));
        bundle.putString("ID", id);
        fragmentArticleImage.setArguments(bundle);

        if (mapFragments.containsKey(position)) {
            mapFragments.remove(position);
        }
        mapFragments.put((long) position, fragmentArticleImage);
        return fragmentArticleImage;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * Returns null for a position whose fragment has not been created yet.
     */
    public Fragment getFragmentById(long id){
        if(!mapFragments.containsKey(id))
            return null;

        return mapFragments.get(id);
    }

    /**
     * Uses the position itself as the item id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

}
