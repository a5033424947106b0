/*
 * Renders one level of a drawer menu from a DrawerMenuItem's sub-menus, reusing row views the
 * ListView hands back. Each row shows the title in a direction set by the profile language, an
 * optional new badge and separator, an arrow for items with sub-menus, and an image. The image is
 * built from a fixed base URL plus the item's image name and is loaded from cache or fetched
 * asynchronously. For guest profiles, locked items are dimmed, show a lock and route taps to the
 * no-access listener. A null item renders as a back row. The profile is captured once at
 * construction, so language and guest status reflect that moment.
 */
package com.selnenia.vivabahrain.data.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;

import java.util.ArrayList;

public class AdapterMenuItems extends ArrayAdapter<DrawerMenuItem> {
    private View.OnClickListener clickListener = null;
    private View.OnClickListener clickListenerNoAccess = null;
    private ArrayList<DrawerMenuItem> list = null;
    private DrawerMenuItem menu = null;
    private VivaProfile profile = null;
    private LayoutInflater inflater = null;
    private Handler handler = new Handler();

    /**
     * The same sub-menu list is passed to the ArrayAdapter and kept in list, so getMenuItems
     * returns exactly what the rows show.
     */
    public AdapterMenuItems(Context context, DrawerMenuItem menu, View.OnClickListener clickListener,View.OnClickListener clickListenerNoAccess) {
        super(context, R.layout.listitem_menu, menu.getSubMenus());
        // Every getView call dereferences the profile, so it must be non-null when the adapter is
        // built.
        profile = DataAccess.getInstance().getCurrentProfile();
        this.menu = menu;
        this.list = menu.getSubMenus();
        this.clickListener = clickListener;
        this.clickListenerNoAccess = clickListenerNoAccess;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Returning false for every position stops the ListView from treating rows as clickable. Taps
     * reach the items only through the clicker view's own listener.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // May be null; that case draws the back row in the final branch.
        final DrawerMenuItem item = getItem(position);

        View info = view;
        View viewClicker = null;
        // A fresh row is inflated only when no recycled view is passed in.
        if (info == null) {
            info = inflater.inflate(R.layout.listitem_menu, null);
            viewClicker = info.findViewById(R.id.clicker);
        }

        // Covers recycled rows, whose clicker has not been looked up in this call.
        if (viewClicker == null)
            viewClicker = info.findViewById(R.id.clicker);

        // The default tag and listener are set first; the locked-item branch may replace the
        // listener below.
        viewClicker.setTag(item);
        viewClicker.setOnClickListener(clickListener);

        View rlText = info.findViewById(R.id.rlText);
        ImageView ivMenu = info.findViewById(R.id.ivMenu);
        View seperator = info.findViewById(R.id.seperator);
        TextView txtTitle = info.findViewById(R.id.txtTitle);
        final ImageView ivArrow = info.findViewById(R.id.ivArrow);
        final ImageView ivLocked = info.findViewById(R.id.ivLocked);
        TextView txtBack = info.findViewById(R.id.txtBack);
        final View rlNew = info.findViewById(R.id.rlNew);
        // Rows are recycled, so the badge is reset on every bind or it would carry over from a
        // previous item.
        rlNew.setVisibility(View.GONE);
        // Only the language code "ar", compared ignoring case, gives right-to-left titles; every
        // other code gives left-to-right.
        if (profile.getLocaleLanguage().compareToIgnoreCase("ar") == 0) {
            txtTitle.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else
            txtTitle.setTextDirection(View.TEXT_DIRECTION_LTR);

        ImageView ivBack = info.findViewById(R.id.ivBack);

        if (item != null) {

            if (item.isNewItem()) {
                rlNew.setVisibility(View.VISIBLE);
            }

            // Resets everything a back row or a previous item may have changed on this recycled
            // view.
            seperator.setVisibility(View.GONE);
            txtBack.setVisibility(View.GONE);
            ivBack.setVisibility(View.GONE);
            txtTitle.setVisibility(View.VISIBLE);
            ivArrow.setVisibility(View.VISIBLE);
            txtTitle.setText(item.getText());

            // Any non-null menu level shows the separator.
            if (item.getMenuLevel() != null) {
                seperator.setVisibility(View.VISIBLE);
            }

            if (item.hasSubItems()) {
                ivArrow.setVisibility(View.VISIBLE);
            } else
                ivArrow.setVisibility(View.GONE);

            // Items whose image type is "icon", ignoring case, show no image at all.
            if (item.getImageType() != null && item.getImageType().equalsIgnoreCase("icon")) {
                ivMenu.setVisibility(View.GONE);
            } else {
                // The tag is set even when the image name is null or empty. A pending fetch for
                // the row's previous item then sees a different path and is discarded.
                final String path = "https://scp.example/" + item.getImage();
                ivMenu.setTag("https://scp.example/" + item.getImage());
                if (item.getImage() != null && item.getImage().length() > 0) {
                    ivMenu.setVisibility(View.VISIBLE);
                    // A cache miss yields null, which clears any bitmap left from the previous
                    // item until the fetch returns.
                    Bitmap image = DataAccess.getInstance().getImageFromMemory("https://scp.example/" + item.getImage(), null, ImageCacheProvider.IMAGETYPE.THUMBNAIL);
                    ivMenu.setImageBitmap(image);
                    if (image == null)
                        DataAccess.getInstance().getImage("https://scp.example/" + item.getImage(), null, false, ImageCacheProvider.IMAGETYPE.THUMBNAIL, new DataAccess.IBitmapFetcher() {
                            @Override
                            public void onBitmapReady(final Bitmap b) {
                                // The tag is a String (the path of the image last set to the image view).
                                // If what's currently in the tag is no longer the same path, don't
                                // update the bitmap.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (path.compareToIgnoreCase((String) ivMenu.getTag()) == 0) {
                                            ivMenu.setImageBitmap(b);
                                        }

                                    }

                                });
                            }
                        });
                } else
                    ivMenu.setVisibility(View.GONE);

            }

            // Guest-and-locked rows keep the item tag from above but send taps to the no-access
            // listener. They are dimmed to 40%, and the arrow becomes INVISIBLE so the lock sits
            // in its place.
            if (profile.isGuestLogin() && item.isLocked()) {
                viewClicker.setVisibility(View.VISIBLE);
                viewClicker.setOnClickListener(clickListenerNoAccess);
                ivArrow.setVisibility(View.INVISIBLE);
                ivLocked.setVisibility(View.VISIBLE);
                ivMenu.setAlpha(0.4f);
                rlText.setAlpha(0.4f);
            } else {
                // Restores every property the locked branch changes, since a recycled row may have
                // shown a locked item. The arrow uses INVISIBLE here, overriding the GONE set
                // earlier.
                viewClicker.setVisibility(View.VISIBLE);
                if (item.hasSubItems()) {
                    ivArrow.setVisibility(View.VISIBLE);
                } else
                    ivArrow.setVisibility(View.INVISIBLE);
                ivLocked.setVisibility(View.INVISIBLE);
                viewClicker.setTag(item);
                viewClicker.setOnClickListener(clickListener);
                ivMenu.setAlpha(1f);
                rlText.setAlpha(1f);
            }

        } else {
            // A null item shows only the back label and icon, with alpha reset in case the row was
            // previously dimmed.
            txtBack.setVisibility(View.VISIBLE);
            ivBack.setVisibility(View.VISIBLE);
            txtTitle.setVisibility(View.GONE);
            ivArrow.setVisibility(View.GONE);
            ivMenu.setVisibility(View.GONE);
            ivLocked.setVisibility(View.INVISIBLE);
            seperator.setVisibility(View.GONE);
            ivMenu.setAlpha(1f);
            rlText.setAlpha(1f);
        }

        return info;
    }

    /**
     * The same list instance the ArrayAdapter was built with.
     */
    public ArrayList<DrawerMenuItem> getMenuItems() {
        return list;
    }

    public DrawerMenuItem getMenu() {
        return menu;
    }
}
