/*
 * Tells DiffUtil how an old and a new merchants list line up. Rows that are Merchants pair by id,
 * and any other row pairs only with the very same object. A paired row counts as unchanged only
 * when it is the same object.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.revamp.lib;

import androidx.recyclerview.widget.DiffUtil;

import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;

import java.util.List;

/**
 * Diff of two merchants lists. Merchants match by id; any other row (e.g. the banners row) matches
 * only itself.
 */
public class MerchantDiffCallback extends DiffUtil.Callback {
    private final List<?> oldList;
    private final List<?> newList;

    public MerchantDiffCallback(List<?> oldList, List<?> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldItem = oldList.get(oldItemPosition);
        Object newItem = newList.get(newItemPosition);
        // A merchant whose old id is null never pairs, so its row is removed and added again
        // instead of being moved.
        if (oldItem instanceof Merchant && newItem instanceof Merchant)
            return ((Merchant) oldItem).getId() != null && ((Merchant) oldItem).getId().equals(((Merchant) newItem).getId());
        return oldItem == newItem;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Reference check only: a new Merchant object with the same id, for example after a
        // reload, counts as changed, and its row is bound again.
        return oldList.get(oldItemPosition) == newList.get(newItemPosition);
    }
}
