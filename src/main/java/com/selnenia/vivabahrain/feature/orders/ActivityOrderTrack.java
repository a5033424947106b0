/*
 * Shows the tracking status of one cart item within an order: a step image, a step layout chosen
 * by state with step titles and dates, a status description, and the item's parts. onCreate reads
 * the order number, cart item index and optional identity number from the intent. With an identity
 * number the order comes from the tracked-order cache or trackOrder; without one it comes from the
 * my-orders cache or a getMyOrders refresh. Both paths share the order field and end in
 * displayOrder, which treats status steps 1 to 3 as in progress, 4 as complete and any other value
 * with the cancelled layout and image.
 */
package com.selnenia.vivabahrain.feature.orders;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenia.vivabahrain.DataHandlerErrorListener;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.ErrorInfo;
import com.selnenia.vivabahrain.feature.orders.controller.ControllerOrders;
import com.selnenia.vivabahrain.feature.orders.model.Order;
import com.selnenia.vivabahrain.feature.orders.model.OrderCartItem;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.Skeleton;
import com.faltenreich.skeletonlayout.SkeletonLayoutUtils;
import com.squareup.picasso.Picasso;

/**
 * Screen whose back navigation (system back, toolbar back and goBack) all route through onDone, so
 * they close the activity the same way.
 */
public class ActivityOrderTrack extends ActionBarActivityBase {

    /**
     * Skeleton over the llContent container, built in initialize. displaySkeletons shows the
     * placeholder while a fetch runs, and displayOrder swaps back to the real content once an
     * order can be shown.
     */
    Skeleton skeletonContent;

    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout llTrackState;
    private LinearLayout llOrderedItems;

    /**
     * Last order shown or fetched. Error callbacks read it: when a fetch fails but an order is
     * already known, closing the dialog shows that order again instead of finishing.
     */
    private Order order;

    @Override
    public void onBackPressed() {
        onDone();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        onDone();
        return true;
    }

    @Override
    public void goBack() {
        onDone();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_order_track;
    }

    /**
     * Resets the copy label on each resume, so a "copied" state set by copyOrderNumber does not
     * stay after the user leaves and comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();

        resetCopyOrderNumber();
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle(getString(R.string.orders_order_item_details));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        if (getIntent() == null) {
            finish();
        }

        // A missing CART_ITEM_INDEX defaults to 0, the first cart item of the order.
        String orderNumber = getIntent().getStringExtra("ORDER_NUMBER");
        int cartItemIndex = getIntent().getIntExtra("CART_ITEM_INDEX", 0);
        String identityNumber = getIntent().getStringExtra("IDENTITY_NUMBER");
        // Must run before either initialize overload, because they and the load methods use
        // swipeRefresh and llTrackState, which loadComponents assigns.
        loadComponents();

        // The identity number picks the path: with it the order is looked up through the
        // tracked-order cache and trackOrder, without it through the user's own orders list.
        if (identityNumber != null) {
            initialize(orderNumber, identityNumber, cartItemIndex);
        } else {
            initialize(orderNumber, cartItemIndex);
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    public void displayProgress() {

    }

    @Override
    public boolean hideProgress() {
        return true;
    }

    private void loadComponents() {
        swipeRefresh = findViewById(R.id.swipeRefresh);
        llTrackState = findViewById(R.id.llTrackState);
        llOrderedItems = findViewById(R.id.llOrderedItems);
    }

    /**
     * Own-orders path. It uses the cached order right away if the controller has it; otherwise it
     * calls reloadOrders, which fetches the whole orders list and then looks the order up again.
     */
    private void initialize(final String orderNumber, final int cartItemIndex) {
        findViewById(R.id.txtCopyOrderNumber).setOnClickListener(clickListenerCopy);

        skeletonContent = SkeletonLayoutUtils.createSkeleton(findViewById(R.id.llContent));

        order = ControllerOrders.getInstance().getOrder(orderNumber);
        if (order != null) {
            displayOrder(order, cartItemIndex);
        } else {
            // Stops the pull-to-refresh spinner so that only the skeleton placeholder shows the
            // load.
            swipeRefresh.setRefreshing(false);
            reloadOrders(orderNumber, cartItemIndex);
        }

        // Pull-to-refresh always refetches, even when the first display came from the cache.
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(false);
            reloadOrders(orderNumber, cartItemIndex);
        });
    }

    /**
     * Tracked-order path, used when an identity number is supplied. It works like the other
     * overload, but reads getOrderTracked and fetches with loadOrder, passing the identity number
     * to trackOrder.
     */
    private void initialize(final String orderNumber, final String identityNumber, final int cartItemIndex) {
        findViewById(R.id.txtCopyOrderNumber).setOnClickListener(clickListenerCopy);

        skeletonContent = SkeletonLayoutUtils.createSkeleton(findViewById(R.id.llContent));

        order = ControllerOrders.getInstance().getOrderTracked(orderNumber);
        if (order != null) {
            displayOrder(order, cartItemIndex);
        } else {
            swipeRefresh.setRefreshing(false);
            loadOrder(orderNumber, identityNumber, cartItemIndex);
        }

        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(false);
            loadOrder(orderNumber, identityNumber, cartItemIndex);
        });
    }

    /**
     * Puts the screen into loading state. Swipe refresh stays disabled until a success callback or
     * an error path turns it back on, so a second fetch cannot start while one is running.
     */
    private void displaySkeletons() {
        swipeRefresh.setEnabled(false);

        llTrackState.removeAllViews();

        skeletonContent.showSkeleton();
    }

    /**
     * Fetches a single order with trackOrder. On success the result replaces the order field, even
     * when it is null, in which case a generic error dialog closes the screen. On error, the
     * dialog's close action finishes when no order is known and otherwise shows the order again.
     */
    private void loadOrder(final String orderNumber, final String identityNumber, final int cartItemIndex) {
        displaySkeletons();

        ControllerOrders.getInstance().trackOrder(
                orderNumber,
                identityNumber,
                new DataHandlerErrorListener() {
                    @Override
                    public <T> void onDataResultError(DataResult result, ErrorInfo errorInfo,
                                                      Class<T> clazz, String tag) {
                        // When preProcessResult returns true, this callback does nothing more.
                        if (!preProcessResult(result)) {
                            if (result.failed()) {
                                swipeRefresh.setEnabled(true);

                                if (result.failedWithApiError()) {
                                    displayApiError(result.getApiError(), () -> {
                                        if (order == null) {
                                            finish();
                                        } else {
                                            displayOrder(order, cartItemIndex);
                                        }
                                    });
                                } else {
                                    displayErrorDialog(result, () -> {
                                        if (order == null) {
                                            finish();
                                        } else {
                                            displayOrder(order, cartItemIndex);
                                        }
                                    });
                                }
                            } else {
                                // Reached when the result is not marked failed yet still came to
                                // the error listener. Swipe refresh is turned back on only inside
                                // the dialog action and only when an order exists.
                                displayErrorDialog(getString(R.string.err_generic), () -> {
                                    if (order == null) {
                                        finish();
                                    } else {

                                        swipeRefresh.setEnabled(true);
                                        displayOrder(order, cartItemIndex);
                                    }
                                });
                            }
                        }
                    }
                }, (item, tag) -> {
                    // Stored before the null check, so a later copy or error callback sees the
                    // latest fetch result.
                    order = item;
                    if (item != null) {
                        swipeRefresh.setEnabled(true);
                        displayOrder(item, cartItemIndex);
                    } else {
                        displayErrorDialog(getString(R.string.err_generic),
                                () -> {
                                    finish();
                                });
                    }
                });
    }

    /**
     * Fetches the full orders list and then reads this order back from the controller cache by
     * number. The fetched items are ignored, so the lookup depends on getMyOrders filling the
     * cache that getOrder reads.
     */
    private void reloadOrders(final String orderNumber, final int cartItemIndex) {
        displaySkeletons();
        // Read before the fetch, so that if the request fails the error dialog can fall back to
        // showing the order that was already cached.
        order = ControllerOrders.getInstance().getOrder(orderNumber);

        ControllerOrders.getInstance().getMyOrders(
                new DataHandlerErrorListener() {
                    @Override
                    public <T> void onDataResultError(DataResult result, ErrorInfo errorInfo,
                                                      Class<T> clazz, String tag) {
                        if (!preProcessResult(result)) {
                            if (result.failed()) {
                                swipeRefresh.setEnabled(true);

                                if (result.failedWithApiError()) {
                                    displayApiError(result.getApiError(), () -> {
                                        if (order == null) {
                                            finish();
                                        } else {
                                            displayOrder(order, cartItemIndex);
                                        }
                                    });
                                } else {
                                    displayErrorDialog(result, () -> {
                                        if (order == null) {
                                            finish();
                                        } else {
                                            displayOrder(order, cartItemIndex);
                                        }
                                    });
                                }
                            } else {
                                displayErrorDialog(getString(R.string.err_generic), () -> {
                                    if (order == null) {
                                        finish();
                                    } else {
                                        swipeRefresh.setEnabled(true);
                                        displayOrder(order, cartItemIndex);
                                    }
                                });
                            }
                        }
                    }
                }, (items, tag) -> {
                    // Looked up again after the refresh. If the order number is not in the new
                    // list, a generic error dialog closes the screen.
                    order = ControllerOrders.getInstance().getOrder(orderNumber);
                    if (order != null) {
                        swipeRefresh.setEnabled(true);
                        displayOrder(order, cartItemIndex);
                    } else {
                        displayErrorDialog(getString(R.string.err_generic),
                                () -> {
                                    finish();
                                });
                    }
                });
    }

    /**
     * Fills every part of the screen from one cart item. cartItemIndex selects the item within
     * order.getCartItems(), and its getStatusStep value chooses the image, the layout, the rate or
     * contact wiring and which description view gets the text.
     */
    private void displayOrder(Order order, int cartItemIndex) {
        // An index at or past the item count shows an error and finishes. For example, index 2 on
        // an order with 2 cart items stops here, before the skeleton is hidden.
        if (order.getCartItems().size() <= cartItemIndex) {
            displayErrorDialog(R.string.err_generic, () -> {
                finish();
            });
            return;
        }

        skeletonContent.showOriginal();

        OrderCartItem cartItem = order.getCartItems().get(cartItemIndex);

        ((TextView) findViewById(R.id.txtOrderNumberValue)).setText("#" + order.getOrderId());

        ((android.widget.ImageView) findViewById(R.id.ivTrackOrder))
                .setImageResource(getStateImageResId(cartItem));

        // Cleared first so a refresh replaces the old step layout instead of stacking a second one
        // under it.
        llTrackState.removeAllViews();
        View trackView = getLayoutInflater().inflate(getStateLayoutResId(cartItem), null);
        setupViewStatus(trackView, cartItem);

        llTrackState.addView(trackView);

        // Complete state: logged-in users get a rate button that opens the feedback screen, and
        // for everyone else the button is hidden.
        if (cartItem.getStatusStep() == 4) {
            if (vivaProfile.isLoggedIn()) {
                trackView.findViewById(R.id.btnRate).setOnClickListener(view -> {
                    openNativeScreen("settings/feedback", vivaProfile);
                });
            } else {
                trackView.findViewById(R.id.btnRate).setVisibility(View.GONE);
            }
        }

        // Issue handling runs only for steps below 4, which are the layouts that hold the active
        // contact text and the btnContact button.
        if (cartItem.getStatusStep() < 4) {
            checkViewStatusIssue(trackView, cartItem);
        }

        String description = cartItem.getCurrentStatusText();
        if (description != null) {
            // Replaces the two-character sequence backslash-n in the status text with real line
            // breaks.
            description = description.replace("\\n", "\n");

            // The description goes to a different view for each state: the cancelled description
            // for steps above 4, the complete contact text for step 4, and the active description
            // for any other step.
            if (cartItem.getStatusStep() > 4) {

                ((TextView) trackView.findViewById(R.id.txtTrackStateCancelledDesc))
                        .setText(description);

                // In the cancelled layout the contact button sits inside the viewCompleted block,
                // so both lookups are checked before wiring it. This wiring happens only when the
                // status text is not null.
                if (trackView.findViewById(R.id.viewCompleted) != null
                        && trackView.findViewById(R.id.viewCompleted).findViewById(R.id.btnContact) != null) {

                    trackView.findViewById(R.id.viewCompleted).findViewById(R.id.btnContact)
                            .setOnClickListener(new OnSingleClickListener() {
                                @Override
                                public void onPerformClick(View v) {
                                    openContactSheet();
                                }
                            });
                }
            } else if (cartItem.getStatusStep() == 4) {

                ((TextView) trackView.findViewById(R.id.txtTrackStateCompleteContact))
                        .setText(description);

            } else {
                ((TextView) trackView.findViewById(R.id.txtTrackStateActiveDesc))
                        .setText(description);
            }
        }

        displayOrderedItems(cartItem);
    }

    /**
     * Sets the four step titles and their dates. Titles always come from the controller's step
     * names 1 to 4, except that a cancelled item (step above 4) shows step name 5 in the fourth
     * slot.
     */
    private void setupViewStatus(View trackView, OrderCartItem cartItem) {
        getStepTitleTextView(trackView, cartItem.getStatusStep(), 1)
                .setText(ControllerOrders.getInstance().getStepName(1));
        getStepTitleTextView(trackView, cartItem.getStatusStep(), 2)
                .setText(ControllerOrders.getInstance().getStepName(2));
        getStepTitleTextView(trackView, cartItem.getStatusStep(), 3)
                .setText(ControllerOrders.getInstance().getStepName(3));
        if (cartItem.getStatusStep() > 4) {
            getStepTitleTextView(trackView, cartItem.getStatusStep(), 4)
                    .setText(ControllerOrders.getInstance().getStepName(5));
        } else {
            getStepTitleTextView(trackView, cartItem.getStatusStep(), 4)
                    .setText(ControllerOrders.getInstance().getStepName(4));
        }

        // A date view can be null: getStepDateTextView returns null for steps that are still
        // pending. In that case the step simply gets no date.
        TextView tvStepDateProcessing = getStepDateTextView(trackView, cartItem.getStatusStep(), 1);
        if (tvStepDateProcessing != null) {
            tvStepDateProcessing.setText(getStepCompletedDate(cartItem, cartItem.getStatusStep(), 1));
        }

        TextView tvStepDatePreparing = getStepDateTextView(trackView, cartItem.getStatusStep(), 2);
        if (tvStepDatePreparing != null) {
            tvStepDatePreparing.setText(getStepCompletedDate(cartItem, cartItem.getStatusStep(), 2));
        }

        TextView tvStepDateDelivery = getStepDateTextView(trackView, cartItem.getStatusStep(), 3);
        if (tvStepDateDelivery != null) {
            tvStepDateDelivery.setText(getStepCompletedDate(cartItem, cartItem.getStatusStep(), 3));
        }

        TextView tvStepDateCompleted = getStepDateTextView(trackView, cartItem.getStatusStep(), 4);
        if (tvStepDateCompleted != null) {
            tvStepDateCompleted.setText(getStepCompletedDate(cartItem, cartItem.getStatusStep(), 4));
        }
    }

    /**
     * Picks the title TextView inside one of the four step blocks. viewStep 1 to 3 map to
     * processing, preparing and delivery, and any other value to the completed block. The child is
     * then chosen by state. For example, with currentStatus 2, step 1 gives the complete title,
     * step 2 the active title, and steps 3 and 4 the pending title.
     */
    private TextView getStepTitleTextView(View rootView, int currentStatus, int viewStep) {
        View trackView = null;
        boolean isCancelled = false;

        switch (viewStep) {
            case 1:
                trackView = rootView.findViewById(R.id.viewProcessing);
                isCancelled = false;
                break;
            case 2:
                trackView = rootView.findViewById(R.id.viewPreparing);
                isCancelled = false;
                break;
            case 3:
                trackView = rootView.findViewById(R.id.viewDelivery);
                isCancelled = false;
                break;
            default:
                trackView = rootView.findViewById(R.id.viewCompleted);
                isCancelled = false;
                break;
        }

        // Any status above 4 counts as cancelled, so all four steps use the cancelled title view.
        if (currentStatus > 4) {
            //cancelled
            isCancelled = true;
        }

        if (isCancelled) {
            return (TextView) trackView.findViewById(R.id.txtTrackStateCancelled);
        } else if (currentStatus == 4 || currentStatus > viewStep) {
            return (TextView) trackView.findViewById(R.id.txtTrackStateComplete);
        } else if (currentStatus == viewStep) {
            return (TextView) trackView.findViewById(R.id.txtTrackStateActive);
        }

        return (TextView) trackView.findViewById(R.id.txtTrackStatePending);
    }

    /**
     * Same block and state choice as getStepTitleTextView, but for date views. Pending steps have
     * no date view, so it returns null for them. For example, currentStatus 3 with viewStep 4
     * returns null.
     */
    private TextView getStepDateTextView(View rootView, int currentStatus, int viewStep) {
        View trackView = null;
        boolean isCancelled = false;

        switch (viewStep) {
            case 1:
                trackView = rootView.findViewById(R.id.viewProcessing);
                isCancelled = false;
                break;
            case 2:
                trackView = rootView.findViewById(R.id.viewPreparing);
                isCancelled = false;
                break;
            case 3:
                trackView = rootView.findViewById(R.id.viewDelivery);
                isCancelled = false;
                break;
            default:
                trackView = rootView.findViewById(R.id.viewCompleted);
                isCancelled = false;
                break;
        }

        if (currentStatus > 4) {
            //cancelled
            isCancelled = true;
        }

        if (isCancelled) {
            return (TextView) trackView.findViewById(R.id.txtTrackStateCancelledDate);
        } else if (currentStatus > viewStep || currentStatus == 4) {
            return (TextView) trackView.findViewById(R.id.txtTrackStateCompleteDate);
        } else if (currentStatus == viewStep) {
            return (TextView) trackView.findViewById(R.id.txtTrackStateActiveDate);
        }
        return null;
    }

    /**
     * Returns the formatted date the step was reached, or null. A cancelled status such as 5
     * passes the first check for all four steps, so each step shows a date if getStepStatus has
     * one.
     */
    private String getStepCompletedDate(OrderCartItem cartItem, int currentStatus, int viewStep) {
        // Steps after the current one have no date. For example, currentStatus 2 with viewStep 3
        // returns null.
        if (viewStep > currentStatus) {
            return null;
        }

        OrderCartItem.Status status = cartItem.getStepStatus(viewStep);

        if (status != null) {
            // The stored dateAdded is parsed with the pattern yyyy-MM-dd HH:mm:ss and shown as
            // dd-MMM-yyyy.
            long statusTime = Environment.getDateAsLong(status.dateAdded, "yyyy-MM-dd HH:mm:ss");

            return Environment.getDateTime(statusTime, "dd-MMM-yyyy");
        }

        return null;
    }

    /**
     * Hides both contact controls, wires the contact button to openContactSheet, and then shows
     * the button only when the cart item reports an issue. The active contact text stays hidden in
     * every case.
     */
    private void checkViewStatusIssue(View trackView, OrderCartItem cartItem) {
        trackView.findViewById(R.id.txtTrackStateActiveContact).setVisibility(View.GONE);

        Button btnContact = trackView.findViewById(R.id.btnContact);
        btnContact.setVisibility(View.GONE);
        btnContact.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onPerformClick(View v) {
                openContactSheet();
            }
        });

        if (cartItem.hasIssue()) {
            trackView.findViewById(R.id.btnContact).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Step 1 to 4 images; any other step value, including 0, gets the cancelled image.
     */
    private int getStateImageResId(OrderCartItem cartItem) {
        switch (cartItem.getStatusStep()) {
            case 1:
                return R.drawable.img_orders_order_track_processing;
            case 2:
                return R.drawable.img_orders_order_track_preparing;
            case 3:
                return R.drawable.img_orders_order_track_delivery;
            case 4:
                return R.drawable.img_orders_order_track_complete;
            default:
                return R.drawable.img_orders_order_track_cancelled;
        }
    }

    /**
     * Picks the layout to inflate, using the same mapping as getStateImageResId: any value outside
     * 1 to 4 gets the cancelled layout.
     */
    private int getStateLayoutResId(OrderCartItem cartItem) {
        switch (cartItem.getStatusStep()) {
            case 1:
                return R.layout.view_order_track_processing;
            case 2:
                return R.layout.view_order_track_preparing;
            case 3:
                return R.layout.view_order_track_delivery;
            case 4:
                return R.layout.view_order_track_complete;
        }

        return R.layout.view_order_track_cancelled;
    }

    /**
     * Returns an issue message for steps 1 to 3 and -1 for any other step.
     */
    private int getIssueTextResId(OrderCartItem cartItem) {
        switch (cartItem.getStatusStep()) {
            case 1:
                return R.string.orders_order_item_details_processing_issue;
            case 2:
                return R.string.orders_order_item_details_preparing_issue;
            case 3:
                return R.string.orders_order_item_details_delivery_issue;
        }

        return -1;
    }

    /**
     * Builds one row for each part of the cart item. Indexes below getCountWithoutAdditionalItems
     * belong to the item itself. Higher indexes are mapped into the additional items in order by
     * subtracting each one's count. For example, with 2 own parts and additional items of counts 3
     * and 2, j=6 gives count 4, which is too many for the first item (3), so the leftover count 1
     * selects part 1 of the second item.
     */
    private void displayOrderedItems(final OrderCartItem item) {
        llOrderedItems.removeAllViews();

        for (int j = 0; j < item.getCount(); j++) {

            View itemView = null;

            if (j >= item.getCountWithoutAdditionalItems()) {

                // Index within the additional items alone: for example, j=4 with 2 own parts gives
                // 2.
                int count = j - item.getCountWithoutAdditionalItems();

                // The loop stops at the first additional item that matches.
                for (OrderCartItem addItem : item.getAdditionalOrderCartItems()) {
                    if (addItem.getCount() > count) {
                        itemView = getOrderedItemView(addItem, count);
                        break;
                    } else {
                        count -= addItem.getCount();
                    }
                }
            } else {
                itemView = getOrderedItemView(item, j);
            }

            // If the indexes run past all additional items, itemView stays null and no row is
            // added for that index.
            if (itemView != null) {
                llOrderedItems.addView(itemView);
            }
        }
    }

    /**
     * Inflates one part row and fills its name, picture, description, on-plan note, contract
     * duration and eSIM label from the part at the given index of the item.
     */
    private View getOrderedItemView(OrderCartItem item, int index) {
        View itemView = getLayoutInflater().inflate(R.layout.view_order_item_part, null);
        ((TextView) itemView.findViewById(R.id.txtOrderItemPartName))
                .setText(item.getDisplayText(index, this));

        // Without an image URL or resource, the picture slot shows the font code text and the
        // image view is hidden. INVISIBLE keeps the slot's size, so rows stay aligned.
        if (!item.hasImageUrl(index) && !item.hasImageResource(index)) {
            itemView.findViewById(R.id.txtOrderItemPart).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.ivOrderItemPart).setVisibility(View.INVISIBLE);
            ((TextView) itemView.findViewById(R.id.txtOrderItemPart)).setText(item.getImageFontCode(index));
        } else {
            itemView.findViewById(R.id.txtOrderItemPart).setVisibility(View.INVISIBLE);
            itemView.findViewById(R.id.ivOrderItemPart).setVisibility(View.VISIBLE);

            if (item.hasImageUrl(index)) {
                Picasso.get()
                        .load(item.getImageUrl(index))
                        .into(((ImageView) itemView.findViewById(R.id.ivOrderItemPart)));
            } else {
                // Local drawables get padding of the generic_15 dimension. Picasso-loaded images
                // do not.
                int p = (int) getResources().getDimension(R.dimen.generic_15);
                itemView.findViewById(R.id.ivOrderItemPart).setPadding(p, p, p, p);
                ((ImageView) itemView.findViewById(R.id.ivOrderItemPart))
                        .setImageResource(item.getImageResId(index));
            }
        }

        ((TextView) itemView.findViewById(R.id.txtOrderItemPartDescription)).setMaxLines(1);
        ((TextView) itemView.findViewById(R.id.txtOrderItemPartDescription)).setEllipsize(TextUtils.TruncateAt.END);

        itemView.findViewById(R.id.txtOrderItemPartDescription)
                .setVisibility((item.getDisplaySubText(index) == null) ? View.GONE : View.VISIBLE);
        ((TextView) itemView.findViewById(R.id.txtOrderItemPartDescription))
                .setText(item.getDisplaySubText(index));

        // The on-plan note appears only for an EXISTING_PLAN_DEVICE item whose part is the main
        // equipment and which is not with a plan. Its text is the plan number without its code,
        // followed by the plan name in parentheses. The same condition sets the text below, so the
        // note is empty whenever it is hidden.
        itemView.findViewById(R.id.txtOrderItemPartOnPlan)
                .setVisibility((item.getItemType().equals(OrderCartItem.CartItemType.EXISTING_PLAN_DEVICE)
                        && item.isMainEquipment(index)
                        && !item.isWithPlan()) ? View.VISIBLE : View.GONE);

        ((TextView) itemView.findViewById(R.id.txtOrderItemPartOnPlan))
                .setText(item.getItemType().equals(OrderCartItem.CartItemType.EXISTING_PLAN_DEVICE)
                        && item.isMainEquipment(index)
                        && !item.isWithPlan()
                        ? String.format(getString(R.string.orders_existing_plan_number),
                        Environment.removeCodeFromMsisdn(item.getCartItem().plan.planSelectedNumber)) +
                        " (" + item.getCartItem().plan.planName + ")"
                        : "");

        // A null contract duration hides the price line. Otherwise the duration text is shown
        // there.
        String txt = item.getContractDuration(index, this);
        if (txt == null) {
            itemView.findViewById(R.id.txtOrderItemPartPrice).setVisibility(View.GONE);
        } else {
            ((TextView) itemView.findViewById(R.id.txtOrderItemPartPrice)).setText(txt);
        }

        // The eSIM instant-activation label is hidden first and shown only when the item has that
        // flag.
        itemView.findViewById(R.id.txtOrderItemEsimInstantActivation).setVisibility(View.GONE);
        if (item.iseSimInstantActivation()) {
            itemView.findViewById(R.id.txtOrderItemEsimInstantActivation).setVisibility(View.VISIBLE);
        }

        return itemView;
    }

    /**
     * Shared by both initialize overloads.
     */
    private final View.OnClickListener clickListenerCopy = view -> copyOrderNumber();

    /**
     * Copies the order id to the clipboard and switches the label to its copied text, grey colour
     * and copied icon. resetCopyOrderNumber undoes the look on the next resume.
     */
    private void copyOrderNumber() {
        // Nothing happens until an order has loaded, so a tap during the first fetch is ignored.
        if (order == null) {
            return;
        }
        TextView txtCopyOrderNumber = findViewById(R.id.txtCopyOrderNumber);

        txtCopyOrderNumber.setText(R.string.generic_copied);
        txtCopyOrderNumber.setTextColor(ContextCompat.getColor(
                        this,
                        R.color.colorsubtext
                )
        );
        // In right-to-left layouts the icon goes in the right-hand drawable slot, so it stays at
        // the start of the text.
        if (Environment.isRTL(this)) {
            txtCopyOrderNumber.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    AppCompatResources.getDrawable(this,
                            R.drawable.ic_nto2_dm_copied_grey), null);
        } else {
            txtCopyOrderNumber.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this,
                    R.drawable.ic_nto2_dm_copied_grey), null, null, null);
        }

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Order ID", order.getOrderId());
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Restores the copy label's default text, pink colour and copy icon, placing the icon on the
     * side that matches the layout direction as copyOrderNumber does.
     */
    private void resetCopyOrderNumber() {
        TextView txtCopyOrderNumber = findViewById(R.id.txtCopyOrderNumber);

        txtCopyOrderNumber.setText(R.string.generic_copy);
        txtCopyOrderNumber.setTextColor(ContextCompat.getColor(
                        this,
                        R.color.colorpink
                )
        );
        if (Environment.isRTL(this)) {
            txtCopyOrderNumber.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    AppCompatResources.getDrawable(this,
                            R.drawable.ic_orders_copy_pink), null);
        } else {
            txtCopyOrderNumber.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this,
                    R.drawable.ic_orders_copy_pink), null, null, null);
        }
    }

    private void onDone() {
        finish();
    }

    /**
     * Used by both contact buttons, the one in the in-progress layouts and the one in the
     * cancelled layout. It places a call to the fixed number 124.
     */
    private void openContactSheet() {
        makeCall("124");
    }
}
