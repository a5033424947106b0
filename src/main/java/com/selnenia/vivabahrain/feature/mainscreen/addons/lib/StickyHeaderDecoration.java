/*
 * Item decoration that, once the list scrolls past adapter position 0, draws the item at adapter
 * position 1 pinned over the top of the list. It also tells a listener when to show or hide a
 * fixed header.
 */
package com.selnenia.vivabahrain.feature.mainscreen.addons.lib;

import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    /**
     * Looked up once and then reused for every later draw.
     */
    private RecyclerView.ViewHolder headerViewHolder;
    /**
     * 0 means not yet measured. The height is re-read on each draw until it is nonzero, then kept.
     */
    private int headerHeight = 0;
    private IStickyHeaderDecoration listener;

    public interface IStickyHeaderDecoration {
        void showFixedHeader();
        void hideFixedHeader();
    }

    public StickyHeaderDecoration(IStickyHeaderDecoration listener) {
        this.listener = listener;
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // No children displayed
        if(parent.getChildCount() == 0) {
            return;
        }

        View topView = parent.getChildAt(0);
        int topViewPosition = parent.getChildAdapterPosition(topView);
        // First item is displayed
        if(topViewPosition < 1) {
            listener.hideFixedHeader();
            return;
        }

        listener.showFixedHeader();
        // Get the holder of the position 1
        headerViewHolder = headerViewHolder==null ? parent.findViewHolderForAdapterPosition( 1 ) : headerViewHolder;
        if (headerViewHolder == null) {
            return;
        }

        View headerView = headerViewHolder.itemView;

        headerHeight = headerHeight==0 ? headerView.getHeight() : headerHeight;

        // Position header to be in correct Y offset
        int translationY = Math.max(0, topView.getTop());
        headerView.setTranslationY(translationY < headerHeight ? -translationY : 0);

        // Draw header
        c.save();
        c.translate( 0, (translationY < headerHeight ? -translationY : 0));
        headerView.draw(c);
        c.restore();
    }

}
