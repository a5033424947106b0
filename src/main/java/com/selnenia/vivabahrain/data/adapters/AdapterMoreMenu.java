/*
 * Binds a flat list of drawer menu items to rows of one layout, shown in an ExpandableRecyclerView
 * where rows that have sub-items expand and collapse. Each bind sets the title, the new marker, an
 * icon for top-level rows and separator alignment by tree level, then either a locked look for
 * guest profiles or the normal clickable state. Clicks go through a per-holder listener that reads
 * the DrawerMenuItem stored in the clicker's tag: items with sub-items toggle expansion on the
 * recycler view, and other items are passed to the menu click listener. The shared Handler posts
 * image results and click re-enabling to the thread that created the adapter.
 */
package com.selnenia.vivabahrain.data.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.lib.ExpandableRecyclerView;

import java.util.List;

public class AdapterMoreMenu extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference and indexed directly by adapter position; setItemList swaps it without
     * notifying the adapter, so the caller has to trigger the refresh.
     */
    private List<DrawerMenuItem> items;
    private final Context context;
    private final ExpandableRecyclerView recyclerView;
    /**
     * The first listener handles leaf items and may be null, which the click handler checks; the
     * second is attached only to locked rows.
     */
    private final View.OnClickListener clickListenerMenuItem, clickListenerMenuNoAccess;
    /**
     * Delivers asynchronous image results and delayed click re-enabling back to the creating
     * thread's looper.
     */
    private final Handler handler = new Handler();

    public AdapterMoreMenu(Context context,
                           List<DrawerMenuItem> items,
                           ExpandableRecyclerView rv,
                           View.OnClickListener menuClick,
                           View.OnClickListener clickListenerMenuNoAccess) {
        this.context = context;
        this.items = items;
        this.recyclerView = rv;
        this.clickListenerMenuItem = menuClick;
        this.clickListenerMenuNoAccess = clickListenerMenuNoAccess;
    }

    public List<DrawerMenuItem> getItemList() {
        return items;
    }

    public void setItemList(List<DrawerMenuItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View categoryView = inflater.inflate(R.layout.view_menu_item, parent, false);
        return new MenuItemHolder(categoryView);
    }

    @Override
    public int getItemViewType(int position) {
        DrawerMenuItem item = items.get(position);
        return item.getTreeLevel();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MenuItemHolder catHolder = (MenuItemHolder) holder;
        DrawerMenuItem item = items.get(position);

        // Reset on every bind because holders are recycled and a deeper row may have left the
        // indent visible.
        catHolder.ivIconIndent.setVisibility(View.GONE);

        //title
        if (item.getNativeFragment().equals(DrawerMenuItem.NATIVEFRAGMENT.SETTINGS)) {
            catHolder.txtTitle.setText(context.getString(R.string.settings_title));
        } else if (item.getNativeFragment().equals(DrawerMenuItem.NATIVEFRAGMENT.LOGOUT)) {
            catHolder.txtTitle.setText(context.getString(R.string.settings_logout));
        } else {
            catHolder.txtTitle.setText(item.getText());
        }

        // new item
        if (item.isNewItem()) {
            catHolder.rlNew.setVisibility(View.VISIBLE);
        } else {
            catHolder.rlNew.setVisibility(View.GONE);
        }

        // INVISIBLE keeps each view's space, so level 1 rows keep the icon slot empty and levels
        // above 1 also keep the indent slot, which pushes the text further in.
        if (item.getTreeLevel() == 0) {
            applyMenuIcon(catHolder, item);
        } else {
            catHolder.ivIcon.setVisibility(View.INVISIBLE);
            if (item.getTreeLevel() > 1) {
                catHolder.ivIconIndent.setVisibility(View.INVISIBLE);
            }
        }

        applySeperatorIndentation(catHolder, item);

        // Locked items get the dimmed no-access state only for guest profiles; other profiles
        // always use the normal state.
        if (DataAccess.getInstance().getCurrentProfile().isGuestLogin() && item.isLocked()) {
            setMenuItemLocked(catHolder);
        } else {
            toggleMenuItemAvailability(catHolder, item);
        }
    }

    private void applyMenuIcon(@NonNull MenuItemHolder catHolder, DrawerMenuItem item) {
        // Items whose image type is "icon" (any case) show no bitmap but keep the icon space.
        if (item.getImageType() != null && item.getImageType().equalsIgnoreCase("icon")) {
            catHolder.ivIcon.setVisibility(View.INVISIBLE);
        } else {
            catHolder.ivIcon.setVisibility(View.VISIBLE);
            // Memory cache first; a miss sets a null bitmap, which clears any icon left by a
            // recycled row until the fetch completes.
            String imageUrl = "https://portal.example/" + item.getImage();
            Bitmap image = DataAccess.getInstance().getImageFromMemory(imageUrl, null, ImageCacheProvider.IMAGETYPE.THUMBNAIL);
            catHolder.ivIcon.setImageBitmap(image);
            // The URL tag lets the asynchronous callback check that this recycled holder still
            // shows the same item before setting the bitmap.
            catHolder.ivIcon.setTag(imageUrl);
            if (image == null) {
                DataAccess.getInstance().getImage(imageUrl, null, false, ImageCacheProvider.IMAGETYPE.THUMBNAIL, image1 -> handler.post(() -> {
                    if (imageUrl.equals(catHolder.ivIcon.getTag())) {
                        catHolder.ivIcon.setImageBitmap(image1);
                    }
                }));
            }
        }
    }

    private void applySeperatorIndentation(@NonNull MenuItemHolder catHolder, DrawerMenuItem item) {
        // Both branches use the ALIGN_START verb, so each bind replaces the anchor set by a
        // previous bind on a recycled holder.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) catHolder.seperator.getLayoutParams();
        if (item.getTreeLevel() == 0) {
            params.addRule(RelativeLayout.ALIGN_START, R.id.ivMenu);
        } else {
            params.addRule(RelativeLayout.ALIGN_START, R.id.rlText);
        }
        catHolder.seperator.setLayoutParams(params);
    }

    private void setMenuItemLocked(@NonNull MenuItemHolder catHolder) {
        catHolder.clicker.setVisibility(View.VISIBLE);
        catHolder.clicker.setOnClickListener(clickListenerMenuNoAccess);
        catHolder.ivArrow.setVisibility(View.INVISIBLE);
        catHolder.ivLocked.setVisibility(View.VISIBLE);
        // A null tag makes the item listener ignore clicks, and the no-access listener replaces it
        // anyway.
        catHolder.itemView.setAlpha(0.3f);
        catHolder.clicker.setTag(null);
    }

    /**
     * Restores the item listener and lock icon because a locked bind may have changed this
     * recycled holder.
     */
    private void toggleMenuItemAvailability(@NonNull MenuItemHolder catHolder, DrawerMenuItem item) {
        catHolder.clicker.setVisibility(View.VISIBLE);
        if (item.hasSubItems()) {
            catHolder.ivArrow.setVisibility(View.VISIBLE);
            catHolder.ivArrow.setImageResource(item.isExpanded() ? R.drawable.arrowup_gray : R.drawable.arrowdown_gray);
            // A click rotates the arrow by 180 degrees; cancelling and resetting the rotation
            // keeps it from stacking with the image already chosen from the expanded state.
            catHolder.ivArrow.animate().cancel();
            catHolder.ivArrow.setRotation(0);
        } else {
            catHolder.ivArrow.setVisibility(View.INVISIBLE);
        }

        catHolder.ivLocked.setVisibility(View.INVISIBLE);
        catHolder.clicker.setOnClickListener(catHolder.clickListenerItem);

        // Each pass overwrites the alpha, so only the last index decides it. For example, if the
        // last value is 1, level 0 rows and unexpanded level 1 rows are dimmed, while an expanded
        // level 1 row stays opaque.
        if (recyclerView.isExpanded() > 0) {
            for (int i = 0; i < recyclerView.isExpanded(); i++) {
                if (item.getTreeLevel() == recyclerView.getExpandedPosition(i) - 1 || (item.getTreeLevel() == recyclerView.getExpandedPosition(i) && !item.isExpanded())) {
                    catHolder.itemView.setAlpha(0.3f);
                    catHolder.clicker.setTag(item);
                } else {
                    catHolder.itemView.setAlpha(1f);
                    catHolder.clicker.setTag(item);
                }
            }
        } else {
            catHolder.itemView.setAlpha(1f);
            catHolder.clicker.setTag(item);
        }
    }

    /**
     * Caches the row's views; the click listener reads the holder's adapter position and arrow
     * view.
     */
    private class MenuItemHolder extends RecyclerView.ViewHolder {
        private final TextView txtTitle;
        private final View rlNew;
        private final ImageView ivIcon;
        private final ImageView ivIconIndent;
        private ImageView ivArrow;
        private final ImageView ivLocked;
        private final View clicker;
        private final View seperator;

        MenuItemHolder(@NonNull View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            rlNew = itemView.findViewById(R.id.rlNew);
            ivIcon = itemView.findViewById(R.id.ivMenu);
            ivIconIndent = itemView.findViewById(R.id.ivMenuIndent);
            ivArrow = itemView.findViewById(R.id.ivArrow);
            ivLocked = itemView.findViewById(R.id.ivLocked);
            clicker = itemView.findViewById(R.id.clicker);
            seperator = itemView.findViewById(R.id.seperator);
            // Field initializers run after super() and before the rest of the constructor, so
            // clickListenerItem is already set here.
            clicker.setOnClickListener(clickListenerItem);
        }

        private final View.OnClickListener clickListenerItem = v -> {
            // A null tag means the row is locked, so the click is ignored.
            if (v.getTag() != null) {
                DrawerMenuItem item = ((DrawerMenuItem) v.getTag());
                if (item.hasSubItems()) {
                    // Clicks stay disabled for 1000 ms so a second tap cannot toggle again while
                    // the arrow rotation and expansion are running.
                    v.setEnabled(false); //wait for animation
                    if (!item.isExpanded()) {
                        ivArrow.animate().rotationBy(180).start();
                    } else {
                        ivArrow.animate().rotationBy(-180).start();
                    }
                    recyclerView.toggle(this.getAdapterPosition(), true);
                    handler.postDelayed(() -> v.setEnabled(true), 1000);
                } else if (clickListenerMenuItem != null) {
                    clickListenerMenuItem.onClick(v);
                }
            }
        };
    }
}
