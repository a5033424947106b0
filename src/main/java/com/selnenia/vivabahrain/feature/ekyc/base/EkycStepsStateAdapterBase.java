/*
 * Base ViewPager2 adapter for a fixed count of steps set at construction, where each item id
 * equals its position. Subclasses store step fragments in mapFragments under that id, and
 * getFragmentById returns them, or null when nothing is stored for the id.
 */
package com.selnenia.vivabahrain.feature.ekyc.base;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;

import java.util.HashMap;

public abstract class EkycStepsStateAdapterBase extends FragmentStateAdapter {

    protected final HashMap<Long, FragmentBase> mapFragments = new HashMap<>();
    protected final IEkycActivity activityCallBack;
    private final int size;

    public EkycStepsStateAdapterBase(@NonNull FragmentActivity fragmentActivity, int size, IEkycActivity activityCallBack) {
        super(fragmentActivity);
        this.size = size;
        this.activityCallBack = activityCallBack;
    }

    @Override
    public int getItemCount() {
        return this.size;
    }

    @Override
    public long getItemId(int position) {
        // Using the position as id ties each stored fragment in mapFragments to its step index;
        // for example, step 2 has id 2.
        return position;
    }

    public FragmentBase getFragmentById(long id) {
        if (!this.mapFragments.containsKey(id))
            return null;
        return this.mapFragments.get(id);
    }
}
