/*
 * Supplies a ViewPager2 with one gallery-image fragment per image string. Each fragment gets its
 * image and the shared id as arguments. The adapter remembers the last fragment it created for
 * each position, so callers can reach that fragment and push a replacement image into both the
 * list and the displayed fragment.
 */
package com.selnenia.vivabahrain.data.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selnenia.vivabahrain.fragments.FragmentGalleryImage;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterGalleryImages extends FragmentStateAdapter {

    private final ArrayList<String> images;
    private final String id;
    /**
     * Keyed by position widened to long, the same numbering getItemId returns.
     */
    private final HashMap<Long, Fragment> mapFragments = new HashMap<>();

    public AdapterGalleryImages(String id, ArrayList<String> images, FragmentActivity fragment) {
        super(fragment);
        this.images = images;
        this.id = id;
    }

    @Override
    public Fragment createFragment(int position) {
        FragmentGalleryImage f = new FragmentGalleryImage();
        Bundle b = new Bundle();
        b.putString("IMAGE", images.get(position));
        b.putString("ID", id);
        f.setArguments(b);

        // A recreated position replaces the earlier fragment, so the map holds the most recent
        // one.
        mapFragments.remove((long) position);
        mapFragments.put((long) position, f);

        return f;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * Item ids equal positions, which lets positions double as keys into mapFragments.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns null for a position whose fragment has not been created yet.
     */
    public Fragment getFragmentById(long id) {
        if (!mapFragments.containsKey(id))
            return null;
        else
            return mapFragments.get(id);
    }

    /**
     * Replaces the list entry in place, keeping the list size. The fragment for the position must
     * already exist, since a null from getFragmentById would make the update call throw.
     */
    public void updateImage(int position, String image) {
        images.remove(position);
        images.add(position, image);
        ((FragmentGalleryImage) getFragmentById(position)).update(image);
    }
}
