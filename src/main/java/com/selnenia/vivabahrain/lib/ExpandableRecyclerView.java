/*
 * A RecyclerView for a menu tree, where expanding an item splices its sub-items into the adapter
 * list right after it and collapsing removes them. toggle finds the first expanded item in the
 * list and its first expanded child, which together bound the open rows. If a click falls outside
 * them, it collapses them before expanding the clicked item. Each insert or removal renumbers the
 * items so getPosition matches the list index, which toggle relies on. expandedList records tree
 * levels, and the item animator scrolls to the last inserted row once the add animation ends.
 */
package com.selnenia.vivabahrain.lib;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.adapters.AdapterMoreMenu;

import java.util.ArrayList;
import java.util.List;

public class ExpandableRecyclerView extends RecyclerView {
    /**
     * Tree levels of the expanded items, in expansion order. isExpanded returns its size.
     */
    private final ArrayList<Integer> expandedList = new ArrayList<>();
    private AdapterMoreMenu adapter = null;
    /**
     * The row to scroll to after an insert (the last inserted sub-item), or -1 for none.
     */
    private int clickedItemPosition = -1;
    /**
     * The Handler is bound to the looper of the thread that builds the view.
     */
    private final Handler handler = new Handler();

    public ExpandableRecyclerView(Context context) {
        super(context);
        setUp();
    }

    public ExpandableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public ExpandableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp();
    }

    /**
     * This overloads rather than overrides setAdapter. A plain RecyclerView.Adapter passed to the
     * inherited method would leave this.adapter null, so toggle would fail.
     */
    public void setAdapter(AdapterMoreMenu adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter);
    }

    public void toggle(final int position, boolean animated) {
        // -1 is ignored so callers can pass an unset position.
        if (position == -1) return;
        final List<DrawerMenuItem> adapterList = adapter.getItemList();
        final DrawerMenuItem clickedItem = adapterList.get(position);
        DrawerMenuItem expandedParentItem = null;
        int expandedParentPosition = -1;
        int expandedSubPosition = -1;
        int offsetExpandedSubMenus = 0;
        // offsetExpandedSubMenus counts the visible rows under the open parent. For example, a
        // parent at 2 with 3 subs, whose sub at 4 is open with 2 children, gives 5, so the open
        // rows are 3 to 7.
        for (DrawerMenuItem iItem : adapterList)
            if (iItem.isExpanded()) {
                expandedParentItem = iItem;
                expandedParentPosition = iItem.getPosition();
                offsetExpandedSubMenus = iItem.getSubMenus().size();
                for (DrawerMenuItem iSubItem : iItem.getSubMenus())
                    if (iSubItem.isExpanded()) {
                        offsetExpandedSubMenus += iSubItem.getSubMenus().size();
                        expandedSubPosition = iSubItem.getPosition();
                        break;
                    }
                break;
            }

        if (clickedItem.isExpanded()) { // toggle collapse
            // Clicking the open parent while one of its children is open collapses the child at
            // once, then the parent with animation. By then the child is closed, so the second
            // call takes the plain collapse branch.
            if (position == expandedParentPosition && expandedSubPosition >= 0) { // then collapse sub
                toggle(expandedSubPosition, false);
                toggle(expandedParentPosition, true);
            }
            else { // toggle collapse
                clickedItem.setExpanded(false);
                if (expandedList.size() > 0)
                    expandedList.remove(expandedList.size() - 1);
                // The animated path refreshes the list and removes the rows about 250 ms later
                // (200 + 50).
                if (animated)
                    allowForEnableUnexpandedItems(() -> {
                        collapse(clickedItem.getSubMenus(), position);
                        clickedItemPosition = -1;
                    });
                else {
                    collapse(clickedItem.getSubMenus(), position);
                    clickedItemPosition = -1;
                }
            }
        }
        else { // toggle expand
            int offset = 0;
            // clicked item lies outside the open menu: collapse all current open submenus
            if (expandedParentItem != null
                    && (position < expandedParentPosition || position > expandedParentPosition + offsetExpandedSubMenus)) {
                if (expandedSubPosition >= 0) toggle(expandedSubPosition, false);
                toggle(expandedParentPosition, false);
                if (position > expandedParentPosition + offsetExpandedSubMenus) offset = offsetExpandedSubMenus;
                expandedList.clear();
            }
            final int offsetPosition = offset;
            // Expansion runs 100 ms later, after the collapse calls above, and the rows are
            // inserted about 250 ms after that.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    expandedList.add(clickedItem.getTreeLevel());
                    clickedItem.setExpanded(true);
                    allowForDisableUnexpandedItems(() -> expand(clickedItem, adapterList, position - offsetPosition));
                }
            }, 100);
        }
    }

    public int isExpanded() {
        return expandedList.size();
    }

    public int getExpandedPosition(int index) {
        return expandedList.get(index);
    }

    private void setUp() {
        setItemAnimator(new DefaultItemAnimator() {
            @Override
            public void onAddFinished(RecyclerView.ViewHolder item) {
                super.onAddFinished(item);
                handler.postDelayed(() -> {
                    if (clickedItemPosition >= 0)
                        smoothScrollToPosition(clickedItemPosition);
                }, 0);
            }

            @Override
            public void onAddStarting(RecyclerView.ViewHolder item) {
                super.onAddStarting(item);
                if (getAdapter() != null) {
                    getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Nested expanded items are collapsed first, which removes their rows. Only the direct
     * sub-items then remain right after parentPosition, and items.size() removals clear exactly
     * those.
     */
    private void collapse(List<DrawerMenuItem> items, int parentPosition) {
        for (DrawerMenuItem item : items) { // just to make sure all are collapsed by their submenus
            if (item.isExpanded()) {
                item.setExpanded(false);
                collapse(item.getSubMenus(), item.getPosition());
            }
        }
        removeItems(adapter.getItemList(), parentPosition, items.size());
    }

    private void removeItems(List<DrawerMenuItem> adapterList, int position, int count) {
        // Each removal at position + 1 shifts the next row into that index. For example, position
        // 2 with count 3 removes the old rows 3, 4 and 5.
        for (int iCount = 0; iCount < count; iCount++)
            adapterList.remove(position + 1);
        adapter.setItemList(adapterList);
        adapter.notifyItemRangeRemoved(position + 1, count);
        updateItemsPositions();
    }

    private void expand(DrawerMenuItem item, List<DrawerMenuItem> adapterList, int position) {
        if (item.hasSubItems()) {
            // For example, an item at 2 with 3 subs sets the scroll target to 5.
            clickedItemPosition = position + item.getSubMenus().size();
            adapterList.addAll(position + 1, item.getSubMenus());
            item.setExpanded(true);
            adapter.setItemList(adapterList);
            adapter.notifyItemRangeInserted(position + 1, item.getSubMenus().size());
            updateItemsPositions();
        }
    }

    /**
     * Refreshes every row, then runs the callback 50 ms later, so the whole step takes about 250
     * ms. The enable variant below works the same way.
     */
    private void allowForDisableUnexpandedItems(IAllowForDisable callback) {
        getHandler().postDelayed(() -> {
            if (getAdapter() != null) {
                getAdapter().notifyDataSetChanged();
            }
            getHandler().postDelayed(() -> {
                if (callback != null) callback.onTime();
            }, 50);
        }, 200);
    }

    private void allowForEnableUnexpandedItems(ExpandableRecyclerView.IAllowForDisable callback) {
        getHandler().postDelayed(() -> {
            if (getAdapter() != null) {
                getAdapter().notifyDataSetChanged();
            }
            getHandler().postDelayed(() -> {
                if (callback != null) callback.onTime();
            }, 50);
        }, 200);
    }

    /**
     * Null entries are skipped, so only non-null items receive consecutive positions.
     */
    private void updateItemsPositions() {
        int position = 0;
        for (DrawerMenuItem item : adapter.getItemList()) {
            if (item != null) { // just for safety
                item.setPosition(position);
                position++;
            }
        }
    }

    private interface IAllowForDisable {
        void onTime();
    }
}
