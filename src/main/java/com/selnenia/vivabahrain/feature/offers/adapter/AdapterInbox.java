/*
 * Drives a RecyclerView inbox from one mixed list holding Offer, Notification and Header objects,
 * plus Integer string resource IDs for the view-all rows. Each item's runtime type picks its row
 * type, each row type has its own layout and ViewHolder, and binding casts the item back to that
 * type. The adapter keeps the list it is given rather than a copy, so its public mutators and the
 * holders' delete buttons change the caller's list and then send the matching notifyItem call; any
 * outside change needs its own notify call. Taps are reported through InboxListener, and the
 * adapter itself then marks items read or removes them.
 */
package com.selnenia.vivabahrain.feature.offers.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.feature.notifications.model.Notification;
import com.selnenia.vivabahrain.feature.offers.model.Header;
import com.selnenia.vivabahrain.feature.offers.model.Offer;
import com.selnenia.vivabahrain.lib.SwipeRevealLayout;

import java.util.ArrayList;
import java.util.Objects;

public class AdapterInbox extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Callbacks for row taps. The adapter calls each one before it marks the item read or removes
     * it itself.
     */
    public interface InboxListener {
        void onOfferClick(Offer o);

        void onOfferDelete(Offer o);

        void onNotificationClick(Notification n);

        void onNotificationDelete(Notification n);

        void onViewAllOffersClicked();

        void onViewAllNotificationsClicked();
    }

    /**
     * Each constant's ordinal is the view type handed to RecyclerView and decoded again with
     * values(), so getItemViewType and the two switches depend on the same constant order.
     */
    private enum ViewType {OFFER, NOTIFICATION, HEADER, VIEW_ALL}

    /**
     * Shared with the caller; adapter position i shows element i of this list.
     */
    private final ArrayList<Object> list;
    private final InboxListener inboxListener;
    private final Typeface typeFaceBold;
    private final Typeface typeFaceMedium;

    public AdapterInbox(Context context, ArrayList<Object> list, InboxListener inboxListener) {
        this.list = list;
        // A null listener fails here instead of at the first tap.
        this.inboxListener = Objects.requireNonNull(inboxListener);
        // Loaded once per adapter: bold styles unread titles and medium styles read ones.
        typeFaceBold = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/stcforward_bold.ttf");
        typeFaceMedium = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/stcforward_medium.ttf");
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not an Offer, Notification or Header becomes a view-all row, and
        // onBindViewHolder casts it to Integer, so only Integer resource IDs may fill that role.
        if (list.get(position) instanceof Offer) {
            return ViewType.OFFER.ordinal();
        } else if (list.get(position) instanceof Notification) {
            return ViewType.NOTIFICATION.ordinal();
        } else if (list.get(position) instanceof Header) {
            return ViewType.HEADER.ordinal();
        } else {
            return ViewType.VIEW_ALL.ordinal();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (ViewType.values()[viewType]) {
            case OFFER:
                View offerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_offers_offer, parent, false);
                return new ViewHolderOffer(offerView);
            case NOTIFICATION:
                View notificationView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_offers_notification, parent, false);
                return new ViewHolderNotification(notificationView);
            case HEADER:
                View headerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_offers_header, parent, false);
                return new ViewHolderHeader(headerView);
            case VIEW_ALL:
            default:
                View viewAllView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_offers_viewall, parent, false);
                return new ViewHolderViewAll(viewAllView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each cast matches the class test getItemViewType made for the same position.
        switch (ViewType.values()[holder.getItemViewType()]) {
            case OFFER:
                displayOffer((ViewHolderOffer) holder, (Offer) list.get(position));
                break;
            case NOTIFICATION:
                displayNotification((ViewHolderNotification) holder, (Notification) list.get(position));
                break;
            case HEADER:
                displayHeader((ViewHolderHeader) holder, (Header) list.get(position));
                break;
            case VIEW_ALL:
            default:
                displayViewAll((ViewHolderViewAll) holder, (Integer) list.get(position));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Walks the whole list on every call, so headers and view-all rows are not counted.
     */
    public int getOffersCount() {
        int count = 0;
        for (Object item : list) {
            if (item instanceof Offer) {
                count++;
            }
        }
        return count;
    }

    public int getNotificationsCount() {
        int count = 0;
        for (Object item : list) {
            if (item instanceof Notification) {
                count++;
            }
        }
        return count;
    }

    /**
     * Marks the offer read even when it is not in the list; only a listed offer is rebound.
     */
    public void setOfferRead(Offer offer) {
        offer.setRead();
        int index = list.indexOf(offer);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    /**
     * The index is read before removal because notifyItemRemoved needs it. indexOf and remove both
     * go by equals, so the first equal element is the one removed and reported.
     */
    public void removeOffer(Offer offer) {
        int index = list.indexOf(offer);
        if (list.remove(offer)) {
            notifyItemRemoved(index);
        }
    }

    /**
     * An index of -1 appends at the end; any other index must lie from 0 to the list size, or add
     * throws. The notified position comes from indexOf, so if an equal offer already sits earlier
     * in the list, that earlier position is reported.
     */
    public void insertOffer(int index, Offer offer) {
        if (index != -1) {
            // insert offer at the given index
            list.add(index, offer);
        } else {
            list.add(offer);
        }
        notifyItemInserted(list.indexOf(offer));
    }

    public void setNotificationRead(Notification notification) {
        notification.setRead();
        int index = list.indexOf(notification);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    public void removeNotification(Notification notification) {
        int index = list.indexOf(notification);
        if (list.remove(notification)) {
            notifyItemRemoved(index);
        }
    }

    /**
     * Same rules as insertOffer: -1 appends, and the notified position is the first equal
     * element's index.
     */
    public void insertNotification(int index, Notification notification) {
        if (index != -1) {
            // insert notification at the given index
            list.add(index, notification);
        } else {
            list.add(notification);
        }
        notifyItemInserted(list.indexOf(notification));
    }

    // removes the header and viewall of the notifications section
    public void removeNotificationsViews() {
        // Both indices are found before anything is removed, so the loop never changes the list it
        // iterates. The notifications view-all row is the Integer equal to
        // offers_notifications_viewall, and its header is the Header whose isForOffers is false.
        int indexViewAll = -1;
        int indexHeader = -1;
        for (Object item : list) {
            if ((item instanceof Integer) && item.equals(R.string.offers_notifications_viewall)) {
                indexViewAll = list.indexOf(item);
            } else if ((item instanceof Header) && !((Header) item).isForOffers()) {
                indexHeader = list.indexOf(item);
            }
        }
        // The view-all entry is removed first, which keeps the header's saved index valid when the
        // header comes before it.
        if (indexViewAll != -1) {
            // remove the notifications view all
            list.remove(indexViewAll);
            notifyItemRemoved(indexViewAll);
        }
        if (indexHeader != -1) {
            // remove the notifications header
            list.remove(indexHeader);
            notifyItemRemoved(indexHeader);
        }
    }

    // removes the header and viewall of the offers section
    public void removeOffersViews() {
        // Mirrors removeNotificationsViews for the offers section: the Integer offers_viewall and
        // the Header whose isForOffers is true.
        int indexViewAll = -1;
        int indexHeader = -1;
        for (Object item : list) {
            if ((item instanceof Integer) && item.equals(R.string.offers_viewall)) {
                indexViewAll = list.indexOf(item);
            } else if ((item instanceof Header) && ((Header) item).isForOffers()) {
                indexHeader = list.indexOf(item);
            }
        }
        if (indexViewAll != -1) {
            // remove the offers view all
            list.remove(indexViewAll);
            notifyItemRemoved(indexViewAll);
        }
        if (indexHeader != -1) {
            // remove the offers header
            list.remove(indexHeader);
            notifyItemRemoved(indexHeader);
        }
    }

    /**
     * The offer layout may lack the delete view, so its tag is set only when the view exists. Both
     * tags carry the Offer so the click handlers in ViewHolderOffer know which item they act on.
     */
    private void displayOffer(ViewHolderOffer viewHolder, Offer offer) {
        if (viewHolder.txtDelete != null) {
            viewHolder.txtDelete.setTag(offer);
        }
        viewHolder.viewOffer.setTag(offer);
        // Public offers pass true to dragLock. close(false) resets any swipe left open by the row
        // this holder showed before.
        viewHolder.swipeRevealLayout.dragLock(offer.isPublic());
        viewHolder.swipeRevealLayout.close(false);
        // Read offers use the subtext color and medium font; unread ones use the text color and
        // bold font.
        viewHolder.txtOfferTitle.setTextColor(offer.isRead() ?
                ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.colorsubtext)
                : ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.colortext));
        viewHolder.txtOfferItem.setTextColor(offer.isRead() ?
                ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.colorsubtext)
                : ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.colortext));
        viewHolder.txtOfferTitle.setTypeface(offer.isRead() ? typeFaceMedium : typeFaceBold);
        viewHolder.txtOfferTitle.setText(offer.getTitle());
        // The subtitle row is hidden when the stripped subtitle is null or empty.
        viewHolder.txtOfferItem.setVisibility(offer.getSubTitleStripped() != null
                && !offer.getSubTitleStripped().isEmpty() ? View.VISIBLE : View.GONE);
        viewHolder.txtOfferItem.setText(offer.getSubTitleStripped());
        viewHolder.txtOfferStatus.setVisibility(offer.containsStatus() ? View.VISIBLE : View.GONE);
        // An expired offer shows the expired label in red; otherwise the status shows the date in
        // pink. The row is visible only when containsStatus is true.
        if (offer.isExpired()) {
            viewHolder.txtOfferStatus.setText(R.string.offers_expired);
            viewHolder.txtOfferStatus.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.colorred));
        } else {
            viewHolder.txtOfferStatus.setText(offer.getDate());
            viewHolder.txtOfferStatus.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.colorpink));
        }
        // Icon and image share one slot. Public offers and offers with an image show the image and
        // hide the font icon; other offers do the reverse. INVISIBLE keeps the slot's size either
        // way.
        viewHolder.txtOfferIcon.setVisibility(offer.isPublic() || offer.hasImage() ? View.INVISIBLE : View.VISIBLE);
        viewHolder.txtOfferIcon.setText(Environment.getFontIconCode(offer.getIcon()));
        viewHolder.ivOfferImage.setVisibility(offer.isPublic() || offer.hasImage() ? View.VISIBLE : View.INVISIBLE);
        if (offer.isPublic() || offer.hasImage()) {
            // Clips the image to a rounded rectangle with the generic_2 radius, sized from the
            // view's dimensions each time the outline is computed.
            viewHolder.ivOfferImage.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    int radius = viewHolder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.generic_2);
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                    view.setClipToOutline(true);
                }
            });
            // store the url on the image view
            viewHolder.ivOfferImage.setTag(offer.getImageUrl());
            Bitmap bitmap = DataAccess.getInstance().getImageFromMemory(offer.getImageUrl(),
                    null, ImageCacheProvider.IMAGETYPE.NORMAL);
            // On a cache miss this sets a null bitmap, which clears the image left from a previous
            // row.
            viewHolder.ivOfferImage.setImageBitmap(bitmap);
            if (bitmap == null) {
                // On a cache miss the image is fetched asynchronously. The callback posts to the
                // view's thread and applies the bitmap only if the tag still holds this URL, so a
                // holder rebound to another offer in the meantime keeps its own picture.
                DataAccess.getInstance().getImage(offer.getImageUrl(), null, true,
                        ImageCacheProvider.IMAGETYPE.NORMAL, bm -> viewHolder.ivOfferImage.post(() -> {
                            if (Objects.equals(viewHolder.ivOfferImage.getTag(), offer.getImageUrl())) {
                                viewHolder.ivOfferImage.setImageBitmap(bm);
                            }
                        }));
            }
        }
    }

    /**
     * Unlike the offer layout, the notification layout must contain the delete view. Only the
     * title changes color and font with the read state.
     */
    private void displayNotification(ViewHolderNotification viewHolder, Notification notification) {
        viewHolder.viewNotification.setTag(notification);
        viewHolder.txtDelete.setTag(notification);
        viewHolder.swipeRevealLayout.close(false);
        viewHolder.txtNotificationTitle.setText(notification.getTitle());
        viewHolder.txtNotificationDesc.setText(notification.getTextStripped());
        viewHolder.txtNotificationDate.setText(notification.getDate());
        viewHolder.txtNotificationTitle.setTextColor(notification.isRead() ?
                ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.colorsubtext)
                : ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.colortext));
        viewHolder.txtNotificationTitle.setTypeface(notification.isRead() ? typeFaceMedium : typeFaceBold);
    }

    /**
     * Both values are resource IDs taken from the Header.
     */
    private void displayHeader(ViewHolderHeader viewHolder, Header header) {
        viewHolder.ivTitle.setImageResource(header.getImageResId());
        viewHolder.txtTitle.setText(header.getTitleResID());
    }

    /**
     * Tags the view-all text with 1 for offers_viewall and 0 for any other resource;
     * ViewHolderViewAll reads this tag on click. viewstring is also the text resource shown.
     */
    private void displayViewAll(ViewHolderViewAll viewHolder, int viewstring) {
        viewHolder.txtViewAll.setTag(viewstring == R.string.offers_viewall ? 1 : 0);
        viewHolder.txtViewAll.setText(viewstring);
    }

    private class ViewHolderOffer extends RecyclerView.ViewHolder {
        private final TextView txtOfferTitle;
        private final TextView txtOfferItem;
        private final TextView txtOfferStatus;
        private final TextView txtOfferIcon;
        private final ImageView ivOfferImage;
        private final SwipeRevealLayout swipeRevealLayout;
        private final View txtDelete;
        private final View viewOffer;

        private ViewHolderOffer(View itemView) {
            super(itemView);
            txtOfferTitle = itemView.findViewById(R.id.txtOfferItemTitle);
            txtOfferItem = itemView.findViewById(R.id.txtOfferItemDesc);
            txtOfferStatus = itemView.findViewById(R.id.txtOfferStatus);
            txtOfferIcon = itemView.findViewById(R.id.txtOfferIcon);
            ivOfferImage = itemView.findViewById(R.id.ivOfferImage);
            swipeRevealLayout = itemView.findViewById(R.id.srLayout);
            txtDelete = itemView.findViewById(R.id.txtDelete);
            if (txtDelete != null) {
                // Reports the deletion first, then removes the offer from the shared list and
                // notifies at the holder's current adapter position.
                txtDelete.setOnClickListener(v -> {
                    Offer offer = (Offer) v.getTag();
                    inboxListener.onOfferDelete(offer);
                    list.remove(offer);
                    notifyItemRemoved(getAdapterPosition());
                });
            }
            viewOffer = itemView.findViewById(R.id.viewOffer);
            // The offer comes from the tag set in displayOffer, so the listener gets the item
            // currently bound to this row. After the callback, the offer is marked read and
            // rebound with the read styling.
            viewOffer.setOnClickListener(v -> {
                Offer offer = (Offer) v.getTag();
                inboxListener.onOfferClick(offer);
                // set the offer as read and refresh its ui
                offer.setRead();
                notifyItemChanged(getAdapterPosition());
            });
        }
    }

    private class ViewHolderNotification extends RecyclerView.ViewHolder {
        private final TextView txtNotificationTitle;
        private final TextView txtNotificationDesc;
        private final TextView txtNotificationDate;
        private final TextView txtDelete;
        private final View viewNotification;
        private final SwipeRevealLayout swipeRevealLayout;

        private ViewHolderNotification(View itemView) {
            super(itemView);
            txtNotificationDate = itemView.findViewById(R.id.txtNotificationDate);
            txtNotificationTitle = itemView.findViewById(R.id.txtNotificationTitle);
            txtNotificationDesc = itemView.findViewById(R.id.txtNofiticationDesc);
            swipeRevealLayout = itemView.findViewById(R.id.srLayout);
            viewNotification = itemView.findViewById(R.id.viewNotification);
            // Reads the notification from the tag set in displayNotification. After the listener
            // runs, it marks the notification read and rebinds the row.
            viewNotification.setOnClickListener(v -> {
                Notification notification = (Notification) v.getTag();
                inboxListener.onNotificationClick(notification);
                // set the notification as read and refresh its ui
                notification.setRead();
                notifyItemChanged(getAdapterPosition());
            });
            txtDelete = itemView.findViewById(R.id.txtDelete);
            // Reports the deletion, then removes the notification from the shared list and
            // notifies at the holder's current position.
            txtDelete.setOnClickListener(v -> {
                Notification notification = (Notification) v.getTag();
                inboxListener.onNotificationDelete(notification);
                list.remove(notification);
                notifyItemRemoved(getAdapterPosition());
            });
        }
    }

    private static class ViewHolderHeader extends RecyclerView.ViewHolder {
        private final TextView txtTitle;
        private final ImageView ivTitle;

        private ViewHolderHeader(View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            ivTitle = itemView.findViewById(R.id.ivTitle);
        }
    }

    private class ViewHolderViewAll extends RecyclerView.ViewHolder {
        private final TextView txtViewAll;

        private ViewHolderViewAll(View itemView) {
            super(itemView);
            txtViewAll = itemView.findViewById(R.id.txtViewAll);
            txtViewAll.setOnClickListener(v -> {
                // The tag set in displayViewAll picks the callback: 1 opens all offers, anything
                // else all notifications.
                if ((Integer) v.getTag() == 1) {
                    // view all offers
                    inboxListener.onViewAllOffersClicked();
                } else {
                    // view all notifications
                    inboxListener.onViewAllNotificationsClicked();
                }
            });
        }
    }

}
