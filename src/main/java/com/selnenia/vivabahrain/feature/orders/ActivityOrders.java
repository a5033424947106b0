/*
 * Screen that lists the user's orders and order requests in two tabs, each with its own
 * RecyclerView. The starting tab comes from the TYPE intent extra. The first load, a tab tap and a
 * pull to refresh each run loadMyOrders or loadMyRequests, which show skeleton placeholders and
 * then fetch the data through ControllerOrders. The shared ordersType field records the active
 * tab, and the success callbacks check it so that a result for a tab the user has left does not
 * replace the visible list. Errors open a dialog with finish as its callback, and tapping an item
 * opens its detail screen.
 */
package com.selnenia.vivabahrain.feature.orders;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenia.vivabahrain.DataHandlerErrorListener;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.ErrorInfo;
import com.selnenia.vivabahrain.feature.orders.adapter.AdapterOrders;
import com.selnenia.vivabahrain.feature.orders.adapter.AdapterRequests;
import com.selnenia.vivabahrain.feature.orders.controller.ControllerOrders;
import com.selnenia.vivabahrain.feature.orders.model.Order;
import com.selnenia.vivabahrain.feature.orders.model.OrderRequest;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.util.ArrayList;

public class ActivityOrders extends ActionBarActivityBase {
    // ==================== Public Constants ====================
    public enum OrdersType {ORDERS, REQUESTS}

    /**
     * Request codes for the detail screens opened by onOpenOrder and onOpenRequest.
     */
    private static final int REQUEST_CODE_ORDERS = 2172;
    private static final int REQUEST_CODE_REQUEST_SESIM = 2213;

    // ==================== Private Members ====================
    private boolean firstTime = true;
    private SkeletonLayout skeletonTxtHeader;
    private RecyclerView rvOrders;
    private RecyclerView rvRequests;
    private View viewOrdersEmpty;
    private SwipeRefreshLayout swipeRefresh;
    private View viewTabs;
    private View llTabOrders;
    private TextView txtTabOrders;
    private View llTabRequests;
    private TextView txtTabRequests;
    /**
     * Active tab. The skeleton, empty-state and success paths read it; the tab selectors and click
     * listeners write it.
     */
    private OrdersType ordersType = OrdersType.ORDERS;

    // ===== Adapters & Listeners ====================================================
    private final AdapterOrders.OrdersListener listenerOrders = this::onOpenOrder;
    private final AdapterRequests.RequestsListener listenerRequests = this::onOpenRequest;
    /**
     * Highlights the Orders tab at once and keeps the current adapter, since null is passed, then
     * reloads the orders.
     */
    private final OnSingleClickListener clickListenerOrders = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            selectOrdersTab(null);
            ordersType = OrdersType.ORDERS;
            loadMyOrders();
        }
    };

    private final OnSingleClickListener clickListenerRequests = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            selectRequestsTab(null);
            ordersType = OrdersType.REQUESTS;
            loadMyRequests();
        }
    };

    // ==== Lifecycle events =================================================
    @Override
    public void onBackPressed() {
        // The back key, toolbar back and goBack all just finish this screen.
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
        return R.layout.activity_orders;
    }

    @Override
    protected void onCreate() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        setActivityToolbarTitle("");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        if (getIntent() != null) {
            // TYPE is an enum ordinal: 0 or an absent extra gives ORDERS, and 1 gives REQUESTS.
            // Any other value throws ArrayIndexOutOfBoundsException.
            ordersType = OrdersType.values()[getIntent().getIntExtra("TYPE", 0)];
        }
        // Views must be looked up before initialize, which attaches the listeners and starts the
        // first load.
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        skeletonTxtHeader = findViewById(R.id.skeletonTxtHeader);
        rvOrders = findViewById(R.id.rvOrders);
        rvRequests = findViewById(R.id.rvRequests);
        viewOrdersEmpty = findViewById(R.id.viewOrdersEmpty);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        viewTabs = findViewById(R.id.viewTabs);
        llTabOrders = findViewById(R.id.llOrders);
        txtTabOrders = findViewById(R.id.txtOrders);
        llTabRequests = findViewById(R.id.llRequests);
        txtTabRequests = findViewById(R.id.txtRequests);
    }

    private void initialize() {
        llTabOrders.setOnClickListener(clickListenerOrders);
        llTabRequests.setOnClickListener(clickListenerRequests);

        if (ordersType.equals(OrdersType.ORDERS)) {
            loadMyOrders();
        } else {
            loadMyRequests();
        }

        // The pull spinner is stopped at once because the skeletons act as the loading indicator;
        // the reload follows the active tab.
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(false);
            if (ordersType.equals(OrdersType.ORDERS)) {
                loadMyOrders();
            } else {
                loadMyRequests();
            }
        });

        findViewById(R.id.btnContinueShopping).setOnClickListener(v -> onContinueShopping());
    }

    /**
     * Only the first call hides the tabs and shows the header skeleton, so later reloads keep the
     * tabs visible. Every call disables pull-to-refresh until a success or a swallowed error turns
     * it back on. It also fills the active list with four empty placeholder items whose clicks do
     * nothing.
     */
    private void displaySkeletons() {
        if (firstTime) {
            viewTabs.setVisibility(View.GONE);
            skeletonTxtHeader.showSkeleton();
            firstTime = false;
        }
        swipeRefresh.setEnabled(false);
        rvOrders.setVisibility(ordersType.equals(OrdersType.ORDERS) ? View.VISIBLE:View.GONE);
        rvRequests.setVisibility(ordersType.equals(OrdersType.REQUESTS) ? View.VISIBLE:View.GONE);
        viewOrdersEmpty.setVisibility(View.GONE);
        if (ordersType.equals(OrdersType.ORDERS)) {
            ArrayList<Order> empty = new ArrayList<>();
            empty.add(new Order());
            empty.add(new Order());
            empty.add(new Order());
            empty.add(new Order());
            AdapterOrders adapterOrders = new AdapterOrders(this, true, empty, order -> {});
            rvOrders.setLayoutManager(new LinearLayoutManager(this));
            rvOrders.setAdapter(adapterOrders);
        } else {
            ArrayList<OrderRequest> empty = new ArrayList<>();
            empty.add(new OrderRequest());
            empty.add(new OrderRequest());
            empty.add(new OrderRequest());
            empty.add(new OrderRequest());
            AdapterRequests adapterRequests = new AdapterRequests(this, true, empty, request -> {});
            rvRequests.setLayoutManager(new LinearLayoutManager(this));
            rvRequests.setAdapter(adapterRequests);
        }
    }

    private void loadMyOrders() {
        displaySkeletons();
        // The request completes asynchronously, and then either the error listener or the success
        // lambda runs.
        ControllerOrders.getInstance().getMyOrders(new DataHandlerErrorListener() {
            @Override
            public <T> void onDataResultError(DataResult dataResult, ErrorInfo errorInfo, Class<T> requestType, String requestTag) {
                // When preProcessResult reports that it handled the result, nothing else is done
                // here.
                if (preProcessResult(dataResult)) return;
                // With SWALLOW_AUTH_ERROR set, any error that gets this far shows the empty state
                // with refresh turned back on, instead of a dialog. loadMyRequests has no such
                // branch.
                if (Environment.SWALLOW_AUTH_ERROR) {
                    swipeRefresh.setEnabled(true);
                    displayNoOrders();
                } else if (dataResult.failed()) {
                    if (dataResult.failedWithApiError()) {
                        // Show API Error dialog
                        displayApiError(dataResult.getApiError(), ActivityOrders.this::finish);
                    } else {
                        // Show generic error dialog
                        displayErrorDialog(dataResult, ActivityOrders.this::finish);
                    }
                } else {
                    // Show generic error dialog
                    displayErrorDialog(getString(R.string.err_generic), ActivityOrders.this::finish);
                }
            }
        }, (orders, requestTag) -> {
            skeletonTxtHeader.showOriginal();
            // If the user switched to Requests while this call ran, the orders result is ignored
            // apart from restoring the header, and the requests load turns refresh back on
            // instead.
            if (ordersType.equals(OrdersType.ORDERS)) {
                swipeRefresh.setEnabled(true);
                if (orders.isEmpty()) {
                    displayNoOrders();
                } else {
                    selectOrdersTab(orders);
                }
            }
        });
    }

    private void loadMyRequests() {
        displaySkeletons();
        ControllerOrders.getInstance().getMyRequests(new DataHandlerErrorListener() {
            @Override
            public <T> void onDataResultError(DataResult dataResult, ErrorInfo errorInfo, Class<T> requestType, String requestTag) {
                if (preProcessResult(dataResult)) return;
                // A failure opens an API error dialog or a generic one; a result that did not fail
                // but still reaches this listener gets the generic error text.
                if (dataResult.failed()) {
                    if (dataResult.failedWithApiError()) {
                        // Show API Error dialog
                        displayApiError(dataResult.getApiError(), ActivityOrders.this::finish);
                    } else {
                        // Show generic error dialog
                        displayErrorDialog(dataResult, ActivityOrders.this::finish);
                    }
                } else {
                    // Show generic error dialog
                    displayErrorDialog(getString(R.string.err_generic), ActivityOrders.this::finish);
                }
            }
        }, (requests, requestTag) -> {
            skeletonTxtHeader.showOriginal();
            // A requests result that arrives after the user switched to Orders is ignored apart
            // from restoring the header.
            if (ordersType.equals(OrdersType.REQUESTS)) {
                swipeRefresh.setEnabled(true);
                if (requests.isEmpty()) {
                    displayNoOrders();
                } else {
                    selectRequestsTab(requests);
                }
            }
        });
    }

    /**
     * Switches the visible list and the tab styling to Orders. A null list keeps whatever adapter
     * rvOrders already has, so the placeholders or the previous orders stay on screen.
     */
    private void selectOrdersTab(ArrayList<Order> orders) {
        viewTabs.setVisibility(View.VISIBLE);
        ordersType = OrdersType.ORDERS;
        rvOrders.setVisibility(View.VISIBLE);
        rvRequests.setVisibility(View.GONE);
        txtTabOrders.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        txtTabRequests.setTextColor(ContextCompat.getColor(this, R.color.mysims_color_tab));
        llTabOrders.setBackgroundResource(R.drawable.shape_mysims_tab_selected);
        llTabRequests.setBackgroundResource(R.drawable.ripple_mysims_tab);

        if (orders != null) {
            // A new adapter with the real click listener replaces the skeleton adapter.
            AdapterOrders adapterOrders = new AdapterOrders(this, orders, listenerOrders);
            rvOrders.setAdapter(adapterOrders);
        }
    }

    private void selectRequestsTab(ArrayList<OrderRequest> requests) {
        viewTabs.setVisibility(View.VISIBLE);
        ordersType = OrdersType.REQUESTS;
        rvOrders.setVisibility(View.GONE);
        rvRequests.setVisibility(View.VISIBLE);
        txtTabOrders.setTextColor(ContextCompat.getColor(this, R.color.mysims_color_tab));
        txtTabRequests.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        llTabOrders.setBackgroundResource(R.drawable.ripple_mysims_tab);
        llTabRequests.setBackgroundResource(R.drawable.shape_mysims_tab_selected);

        if (requests != null) {
            AdapterRequests adapterRequests = new AdapterRequests(this, requests, listenerRequests);
            rvRequests.setAdapter(adapterRequests);
        }
    }

    /**
     * Restyles the active tab, then shows the empty view. rvOrders is made INVISIBLE, which keeps
     * its layout space, while rvRequests is GONE, so neither list is shown whichever tab is
     * active.
     */
    private void displayNoOrders() {
        if (ordersType.equals(OrdersType.ORDERS)) {
            selectOrdersTab(null);
        } else {
            selectRequestsTab(null);
        }
        viewTabs.setVisibility(View.VISIBLE);
        skeletonTxtHeader.setVisibility(View.VISIBLE);
        skeletonTxtHeader.showOriginal();
        rvOrders.setVisibility(View.INVISIBLE);
        rvRequests.setVisibility(View.GONE);
        viewOrdersEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * Loading is shown with skeletons rather than the base progress indicator.
     */
    @Override
    public void displayProgress() { /* No need to implement */ }

    @Override
    public boolean hideProgress() { return true; }

    @Override
    protected void onSaveState(Bundle savedState) {

    }

    @Override
    protected void onRestoreState(Bundle savedState) { /* No need to implement */ }

    // ==== User Methods =====================================================
    private void onDone() {
        this.finish();
    }

    /**
     * Passes the order id under ORDER_NUMBER to the order items screen.
     */
    private void onOpenOrder(Order order) {
        Intent intent = new Intent(this, ActivityOrderItems.class);
        intent.putExtra("ORDER_NUMBER", order.getOrderId());
        startActivityForResult(intent, REQUEST_CODE_ORDERS);
    }

    private void onOpenRequest(OrderRequest orderRequest) {
        Intent intent = new Intent(this, ActivityRequestSesim.class);
        // The whole OrderRequest goes into the intent, which putExtra accepts only for parcelable
        // or serializable values.
        intent.putExtra("OrderRequest", orderRequest);
        startActivityForResult(intent, REQUEST_CODE_REQUEST_SESIM);
    }

    private void onContinueShopping() {
        // Opens the eshop native screen with vivaProfile, then finishes this activity, which
        // removes it from the back stack.
        openNativeScreen("eshop", vivaProfile);
        finish();
    }
}
