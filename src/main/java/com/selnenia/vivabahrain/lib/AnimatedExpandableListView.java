/*
 * Opening a group marks it in the adapter's expandingGroups for ANIMATION_DURATION, and
 * getChildView fades in each row the list asks for during that window. Closing a group fades out
 * the group's rows now on screen through view animations, then closes it after the same delay.
 * collapsingGroups stops a second close while a fade is running. With an adapter of any other
 * kind, both calls simply open or close the group.
 */
package com.selnenia.vivabahrain.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * ExpandableListView whose groups can open and close with an animation: the rows of an opening
 * group fade in one after the other, those of a closing group fade out before it closes. Its
 * adapter extends AnimatedExpandableListAdapter and gives its rows through getRealChildView and
 * getRealChildrenCount.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    /**
     * Length of each fade and of the window in which a newly opened group's rows fade in, in ms.
     */
    private static final int ANIMATION_DURATION = 250;
    /**
     * Extra start delay per row index. For example, row 3 of an opening group starts fading in
     * after 3 × 40 = 120 ms.
     */
    private static final int ANIMATION_STEP = 40;

    private AnimatedExpandableListAdapter adapter = null;
    /**
     * Groups whose rows are fading out. They are kept so that a second collapse call during the
     * fade does nothing.
     */
    private final Set<Integer> collapsingGroups = new HashSet<>();

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter leaves this null, and the animated calls then open and close groups
        // without fading.
        this.adapter = adapter instanceof AnimatedExpandableListAdapter ? (AnimatedExpandableListAdapter) adapter : null;
    }

    /**
     * Opens the group; its rows, as the list asks for them, fade in.
     */
    public boolean expandGroupWithAnimation(int groupPosition) {
        if (adapter != null) {
            // The group is marked before expandGroup, so the rows the list asks for while laying
            // it out fade in. After 250 ms the mark is dropped and later rebinds show rows at full
            // alpha. Set.remove takes the boxed value, not an index.
            adapter.expandingGroups.add(groupPosition);
            postDelayed(() -> adapter.expandingGroups.remove(groupPosition), ANIMATION_DURATION);
        }

        return expandGroup(groupPosition);
    }

    /**
     * Fades out the group's rows on screen, then closes it. A group already closing is left as it
     * is (false).
     */
    public boolean collapseGroupWithAnimation(final int groupPosition) {
        if (collapsingGroups.contains(groupPosition))
            return false;

        final ArrayList<View> rows = new ArrayList<>();
        // Maps each visible flat row to its packed group and child position and keeps the child
        // rows of this group. Rows scrolled off screen are not animated.
        for (int i = 0; i < getChildCount(); i++) {
            long position = getExpandableListPosition(getFirstVisiblePosition() + i);
            if (getPackedPositionType(position) == PACKED_POSITION_TYPE_CHILD && getPackedPositionGroup(position) == groupPosition)
                rows.add(getChildAt(i));
        }

        // None of the group's rows is on screen, so it closes at once and returns collapseGroup's
        // result.
        if (rows.isEmpty())
            return collapseGroup(groupPosition);

        collapsingGroups.add(groupPosition);
        for (View row : rows)
            row.animate().alpha(0f).setDuration(ANIMATION_DURATION).setStartDelay(0).start();

        // After the fade, alpha is set back to 1 before the group closes, because these views are
        // recycled for other rows and would otherwise stay invisible.
        postDelayed(() -> {
            for (View row : rows) {
                row.animate().cancel();
                row.setAlpha(1f);
            }
            collapsingGroups.remove(groupPosition);
            collapseGroup(groupPosition);
        }, ANIMATION_DURATION);

        // True means the collapse is scheduled, not yet done.
        return true;
    }

    /**
     * Adapter of an AnimatedExpandableListView.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Groups opened within the last ANIMATION_DURATION. expandGroupWithAnimation writes this
         * set, and getChildView reads it.
         */
        private final Set<Integer> expandingGroups = new HashSet<>();

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);

            if (view != null) {
                // A recycled view may still carry a fade from its last row. Cancelling it and
                // setting alpha in both branches keeps one row's animation from showing on
                // another.
                view.animate().cancel();
                if (expandingGroups.contains(groupPosition)) {
                    view.setAlpha(0f);
                    view.animate().alpha(1f).setDuration(ANIMATION_DURATION).setStartDelay((long) childPosition * ANIMATION_STEP).start();
                } else {
                    view.setAlpha(1f);
                }
            }

            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            // Final, so the list always sees the subclass's real count.
            return getRealChildrenCount(groupPosition);
        }
    }
}
