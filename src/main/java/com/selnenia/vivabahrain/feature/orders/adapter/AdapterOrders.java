/*
 * Binds a list of orders to a RecyclerView, either as real rows or as skeleton placeholders, with
 * the mode fixed when the adapter is built. Each bind writes the order number, date and item text.
 * It shows up to four item thumbnails, loaded through Picasso from a URL or a drawable resource,
 * and stores the order as the tag of the click area. The click handler is attached once per holder
 * and reads that tag, so it reports the order most recently bound to that row.
 */
package com.selnenia.vivabahrain.feature.orders.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.orders.model.Order;
import com.selnenia.vivabahrain.feature.orders.model.OrderCartItem;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Objects;

public class AdapterOrders extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives taps on a row. It is required to be non-null, so click handling never needs a null
     * check.
     */
    @NonNull
    private final OrdersListener listener;

    public interface OrdersListener {
        void onOrderClick(Order order);
    }

    /**
     * When true, every row is drawn as a placeholder and the list contents are never read; only
     * the list size sets how many placeholder rows appear.
     */
    private final boolean isForSkeleton;
    private final ArrayList<Order> list;
    private final Context context;

    public AdapterOrders(Context context, @NonNull ArrayList<Order> list, @NonNull OrdersListener listener) {
        isForSkeleton = false;
        this.context = context;
        // Copies the caller's list, so later changes to it do not reach the adapter; a new adapter
        // is needed to show new data.
        this.list = new ArrayList<>(list);
        this.listener = Objects.requireNonNull(listener);
    }

    /**
     * Lets the caller choose skeleton mode, where the size of the list passed in fixes the number
     * of skeleton rows.
     */
    public AdapterOrders(Context context, boolean isForSkeleton, ArrayList<Order> list, @NonNull OrdersListener listener) {
        this.isForSkeleton = isForSkeleton;
        this.context = context;
        this.list = new ArrayList<>(list);
        this.listener = Objects.requireNonNull(listener);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every view type inflates the same order row layout.
        return new ViewHolderOrder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_orders_order, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (isForSkeleton) {
            displayOrderSkeleton((ViewHolderOrder) holder);
        } else {
            displayOrder((ViewHolderOrder) holder, list.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holds only the header text skeleton, which the two header helpers below switch between
     * placeholder and real content.
     */
    private static class ViewHolderOrderHeader extends RecyclerView.ViewHolder {

        private final SkeletonLayout skeletonTxtHeader;

        private ViewHolderOrderHeader(View view) {
            super(view);

            this.skeletonTxtHeader = view.findViewById(R.id.skeletonTxtHeader);
        }
    }

    private void displayOrderHeaderSkeleton(ViewHolderOrderHeader holder) {
        holder.skeletonTxtHeader.showSkeleton();
    }

    private void displayOrderHeader(ViewHolderOrderHeader holder) {
        holder.skeletonTxtHeader.showOriginal();
    }

    /**
     * Non-static so its click handler can reach the adapter's listener. The four thumbnails are
     * also kept in listOfImages in display order, so the bind loop can address them by slot index
     * 0 to 3.
     */
    private class ViewHolderOrder extends RecyclerView.ViewHolder {

        private final SkeletonLayout skeletonIvOrderItem1;
        private final SkeletonLayout skeletonIvOrderItem2;
        private final SkeletonLayout skeletonIvOrderItem3;
        private final SkeletonLayout skeletonTxtOrderNumber;
        private final SkeletonLayout skeletonTxtOrderDate;
        private final SkeletonLayout skeletonTxtOrderItems;

        private final View viewClick;
        private final TextView txtOrderNumber;
        private final TextView txtOrderDate;
        private final TextView txtOrderMoreItems;
        private final TextView txtOrderItems;
        private final View llOrderImages;

        private final ArrayList<ImageView> listOfImages = new ArrayList<>();
        private final ImageView ivOrderItem1;
        private final ImageView ivOrderItem2;
        private final ImageView ivOrderItem3;
        private final ImageView ivOrderItem4;

        private ViewHolderOrder(View view) {
            super(view);

            skeletonIvOrderItem1 = view.findViewById(R.id.skeletonIvOrderItem1);
            skeletonIvOrderItem2 = view.findViewById(R.id.skeletonIvOrderItem2);
            skeletonIvOrderItem3 = view.findViewById(R.id.skeletonIvOrderItem3);
            skeletonTxtOrderNumber = view.findViewById(R.id.skeletonTxtOrderNumber);
            skeletonTxtOrderDate = view.findViewById(R.id.skeletonTxtOrderDate);
            skeletonTxtOrderItems = view.findViewById(R.id.skeletonTxtOrderItems);

            viewClick = view.findViewById(R.id.viewClick);
            txtOrderNumber = view.findViewById(R.id.txtOrderNumber);
            txtOrderDate = view.findViewById(R.id.txtOrderDate);
            txtOrderMoreItems = view.findViewById(R.id.txtOrderMoreItems);
            txtOrderItems = view.findViewById(R.id.txtOrderItems);
            llOrderImages = view.findViewById(R.id.llOrderImages);

            ivOrderItem1 = view.findViewById(R.id.ivOrderItem1);
            ivOrderItem2 = view.findViewById(R.id.ivOrderItem2);
            ivOrderItem3 = view.findViewById(R.id.ivOrderItem3);
            ivOrderItem4 = view.findViewById(R.id.ivOrderItem4);

            listOfImages.add(ivOrderItem1);
            listOfImages.add(ivOrderItem2);
            listOfImages.add(ivOrderItem3);
            listOfImages.add(ivOrderItem4);

            // Attached once per holder. The order comes from the tag set at the end of
            // displayOrder, so the handler follows whichever order the recycled row currently
            // shows.
            viewClick.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onPerformClick(View v) {
                    listener.onOrderClick((Order) v.getTag());
                }
            });
        }
    }

    /**
     * Turns the three thumbnail areas and the three text areas into skeleton placeholders without
     * touching their content.
     */
    private void displayOrderSkeleton(ViewHolderOrder holder) {

        holder.skeletonIvOrderItem1.showSkeleton();
        holder.skeletonIvOrderItem2.showSkeleton();
        holder.skeletonIvOrderItem3.showSkeleton();

        holder.skeletonTxtOrderNumber.showSkeleton();
        holder.skeletonTxtOrderDate.showSkeleton();
        holder.skeletonTxtOrderItems.showSkeleton();
    }

    private void displayOrder(ViewHolderOrder orderHolder, Order order) {

        // In right-to-left layouts, the order id is passed through the Arabic adjustment before
        // being inserted into the localized order-number template.
        String adjustedOrderId = Environment.isRTL(context)? Environment.adjustOrderNumberForArabic(order.getOrderId()) : order.getOrderId();
        String number = String.format(orderHolder.txtOrderNumber.getContext().getString(R.string.orders_order_number), adjustedOrderId);

        orderHolder.txtOrderNumber.setText(number);

        // The order date arrives as text in yyyy-MM-dd HH:mm:ss form, is parsed to a long, and is
        // shown in dd MMM yyyy form.
        long orderDate = Environment.getDateAsLong(order.getOrderDate(), "yyyy-MM-dd HH:mm:ss");
        orderHolder.txtOrderDate.setText(Environment.getDateTime(orderDate, "dd MMM yyyy"));

        //Get the cart items text
        if(order.iseSimInstantActivation()) {
            // Instant-activation eSIM orders show a fixed label instead of the text built from
            // their cart items.
            orderHolder.txtOrderItems.setText(R.string.esim_ia_instant_activation);
        }else {
            orderHolder.txtOrderItems.setText(order.getDisplayText(context));
        }

        // With more than four items, the extra-items label appears and takes the place of the
        // fourth thumbnail.
        orderHolder.txtOrderMoreItems.setVisibility(order.getItemsCount() > 4 ? View.VISIBLE : View.GONE);

        // Unused slots stay INVISIBLE so they keep their space, while the fourth slot is GONE when
        // the label takes over. With 2 items, slots one and two show and three and four are
        // invisible. With 6 items, slots one to three show, slot four is gone and the label shows.
        int itemImgVisibility = View.INVISIBLE;
        orderHolder.ivOrderItem4.setVisibility(order.getItemsCount() == 4 ? View.VISIBLE : order.getItemsCount() > 4 ? View.GONE : itemImgVisibility);
        orderHolder.ivOrderItem3.setVisibility(order.getItemsCount() > 2 ? View.VISIBLE : itemImgVisibility);
        orderHolder.ivOrderItem2.setVisibility(order.getItemsCount() > 1 ? View.VISIBLE : itemImgVisibility);
        orderHolder.ivOrderItem1.setVisibility(order.getItemsCount() > 0 ? View.VISIBLE : itemImgVisibility);

        // With no items, the whole thumbnail row is removed from the layout.
        if (order.getItemsCount() == 0) {
            orderHolder.llOrderImages.setVisibility(View.GONE);
        } else {
            orderHolder.llOrderImages.setVisibility(View.VISIBLE);
        }

        // Remote images get the small generic_1 horizontal padding and local drawables the larger
        // generic_17, set per slot on every bind because recycled views keep their old padding.
        int imgPadding17 = (int) context.getResources().getDimension(R.dimen.generic_17);
        int imgPadding1 = (int) context.getResources().getDimension(R.dimen.generic_1);

        //load cart items on images
        int imgCount = 0;
        // Fills slots in cart order, one slot per image of each item. Items with counts 3 and 2
        // fill slots 0 to 2 from the first item and slot 3 from the second. The inner condition
        // then stops at 4, and the next outer pass breaks.
        for (OrderCartItem oci : order.getCartItems()) {
            if (imgCount == 4)
                break;//we have only 4 images to cover

            // Display each image of the cart item separately
            for (int i = 0; i < oci.getCount() && imgCount != 4; i++, imgCount++) {
                // First try to load from image URL if available
                if (oci.hasImageUrl(i)) {
                    // A URL image is loaded asynchronously by Picasso into the slot at the current
                    // index.
                    Picasso.get().load(oci.getImageUrl(i)).into(orderHolder.listOfImages.get(imgCount));
                    orderHolder.listOfImages.get(imgCount).setPadding(imgPadding1,
                            orderHolder.listOfImages.get(imgCount).getPaddingTop(),
                            imgPadding1,
                            orderHolder.listOfImages.get(imgCount).getPaddingBottom());
                }
                // Fall back to resource ID if no image URL available
                else if (oci.getImageResId(i) != -1) {
                    // Cancels any Picasso load still pending on this recycled view, which would
                    // otherwise replace the resource image when it finished.
                    Picasso.get().cancelRequest(orderHolder.listOfImages.get(imgCount));
                    orderHolder.listOfImages.get(imgCount).setImageResource(oci.getImageResId(i));
                    orderHolder.listOfImages.get(imgCount).setPadding(imgPadding17,
                            orderHolder.listOfImages.get(imgCount).getPaddingTop(),
                            imgPadding17,
                            orderHolder.listOfImages.get(imgCount).getPaddingBottom());
                }
            }
        }
        // Set last, so the click handler in ViewHolderOrder reads the order just bound.
        orderHolder.viewClick.setTag(order);
    }

    /**
     * Position 0 reports type 0 and every other position type 1; onCreateViewHolder builds the
     * same row for both.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }
}
