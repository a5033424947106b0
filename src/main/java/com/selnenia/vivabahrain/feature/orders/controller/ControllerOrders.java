/*
 * Fetches the user's order requests, orders, tracked orders and eSIM profile details from
 * DataAccess, with one new background thread per call, then posts each result to the main looper,
 * where the caller's error or success listener runs. Every fetch checks the result in the same
 * order: a failed result goes to the error listener with info from Environment, a result holding
 * the expected data type goes to the success listener, and anything else reports a generic error.
 * getMyOrders and trackOrder also refill a shared map of status names. getMyOrders refills the
 * order map that getOrder reads, and trackOrder keeps the first order found for getOrderTracked.
 * These caches are written only inside the main-thread callbacks, so main-thread readers see new
 * values only after the matching fetch has finished.
 */
package com.selnenia.vivabahrain.feature.orders.controller;

import android.os.Handler;
import android.os.Looper;

import com.selnenia.vivabahrain.DataHandlerErrorListener;
import com.selnenia.vivabahrain.DataHandlerSuccessListener;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.ErrorInfo;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.digitalgiftcards.data.DgcDataHandler;
import com.selnenia.vivabahrain.feature.orders.model.Order;
import com.selnenia.vivabahrain.feature.orders.model.OrderRequest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Orders Controller
 */
public class ControllerOrders
{
    /**
     * Single shared instance, created on the first getInstance call; the caches below live as long
     * as it does.
     */
    private static ControllerOrders instance = null;
    /**
     * Orders from the last successful getMyOrders, keyed by order id; when an id repeats, only the
     * first order with that id is kept.
     */
    private final HashMap<String, Order> mapOrders = new HashMap<>();
    /**
     * Status step number to display name, replaced wholesale by each getMyOrders success and each
     * trackOrder that finds an order; read by getStepName.
     */
    private final HashMap<Integer, String> mapStatusNames = new HashMap<>();
    /**
     * First order returned by the last trackOrder that found one; getOrderTracked hands it out
     * only for a matching id.
     */
    private Order orderTracked = null;
    /**
     * Contents of the last successful getMyRequests. This same list object is passed to the
     * success listener, so a later refresh clears and refills the list a caller may still hold.
     */
    private final ArrayList<OrderRequest> ordersRequests = new ArrayList<>();

    public static ControllerOrders getInstance()
    {
        if (instance == null)
        {
            instance = new ControllerOrders();
        }
        return instance;
    }

    public void getMyRequests(DataHandlerErrorListener errorListener,
                              DataHandlerSuccessListener<ArrayList<OrderRequest>> successListener)
    {
        // The DataAccess call blocks, so it runs off the main thread; the listeners are then
        // invoked on the main thread through a Handler bound to the main looper.
        new Thread(() -> {

            final DataResult result = DataAccess.getInstance().getMyRequests(true);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                if (result.failed())
                {
                    errorListener.onDataResultError(result, Environment.getDataResultErrorInfo(result), null,
                            "getMyRequests");
                    return;
                }
                // Only the container type is tested here, not the element type, so the cast below
                // is unchecked.
                if (result.hasValidData(ArrayList.class))
                {
                    ordersRequests.clear();
                    ordersRequests.addAll((ArrayList<OrderRequest>)result.getData());
                    successListener.onSuccess(ordersRequests,
                            "getMyRequests");
                    return;
                }
                // Reached when the result did not fail but its data is not of the expected type.
                errorListener.onDataResultError(result, new ErrorInfo(null, R.string.err_generic), null,
                        "getMyRequests");
            });
        }).start();
    }

    public void getMyOrders(DataHandlerErrorListener errorListener,
                            DataHandlerSuccessListener<ArrayList<Order>> successListener)
    {
        new Thread(() -> {

            final DataResult result = DataAccess.getInstance().getMyOrders(true);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                if (result.failed())
                {
                    errorListener.onDataResultError(result, Environment.getDataResultErrorInfo(result), DgcDataHandler.class,
                            "getMyOrders");
                    return;
                }
                if (result.hasValidData(ParseProvider.MyOrdersResult.class))
                {
                    final ArrayList<Order> orders = ((ParseProvider.MyOrdersResult)result.getData()).myOrders;
                    // Store Statuses
                    mapStatusNames.clear();
                    // Status names arrive with the orders, and the old map is dropped rather than
                    // merged.
                    mapStatusNames.putAll(((ParseProvider.MyOrdersResult)result.getData()).mapStatusNames);

                    // Store All orders
                    mapOrders.clear();
                    // The map was cleared first, so orders missing from the new response
                    // disappear. The containsKey check keeps the first occurrence of a repeated
                    // id: two orders with id "A1" leave the earlier one in the map, while both
                    // stay in the list given to the listener.
                    for (Order order : orders)
                    {
                        if (!mapOrders.containsKey(order.getOrderId()))
                        {
                            mapOrders.put(order.getOrderId(), order);
                        }
                    }

                    // The listener receives the full response list, duplicates included, not the
                    // deduplicated map.
                    successListener.onSuccess(orders, "getMyOrders");
                    return;
                }
                errorListener.onDataResultError(result, new ErrorInfo(null, R.string.err_generic), DgcDataHandler.class,
                        "getMyOrders");
            });
        }).start();
    }

    public void trackOrder(String orderId, String identityNumber, DataHandlerErrorListener errorListener,
                           DataHandlerSuccessListener<Order> successListener)
    {
        new Thread(() -> {

            final DataResult result = DataAccess.getInstance().trackOrder(orderId, identityNumber, true);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                if (result.failed())
                {
                    errorListener.onDataResultError(result, Environment.getDataResultErrorInfo(result), DgcDataHandler.class,
                            "trackOrder");
                    return;
                }
                if (result.hasValidData(ParseProvider.MyOrdersResult.class))
                {
                    final ArrayList<Order> orders = ((ParseProvider.MyOrdersResult)result.getData()).myOrders;
                    // An empty list is reported as order-not-found rather than as a generic error,
                    // and orderTracked and the status names keep their previous values.
                    if (!orders.isEmpty())
                    {
                        // Store Statuses
                        mapStatusNames.clear();
                        mapStatusNames.putAll(((ParseProvider.MyOrdersResult)result.getData()).mapStatusNames);

                        // Only the first order is stored and returned; any further orders in the
                        // response are ignored.
                        orderTracked = orders.get(0);

                        successListener.onSuccess(orders.get(0), "trackOrder");
                        return;
                    }
                    errorListener.onDataResultError(result, new ErrorInfo(null, R.string.err_order_not_found), DgcDataHandler.class,
                            "trackOrder");
                    return;
                }
                errorListener.onDataResultError(result, new ErrorInfo(null, R.string.err_generic), DgcDataHandler.class,
                        "trackOrder");
            });
        }).start();
    }

    public void geteSimProfileDetails(String orderId, String identityNumber, DataHandlerErrorListener errorListener,
                           DataHandlerSuccessListener<ParseProvider.EsimProfileDetails> successListener)
    {
        new Thread(() -> {

            // A null identity number selects the lookup for the signed-in user. A non-null one selects
            // the guest lookup.
            final DataResult result = identityNumber == null ?
                    DataAccess.getInstance().getEsimProfileDetailsByOrderId(orderId, true):
                    DataAccess.getInstance().getGuestEsimProfileDetailsByOrderId(orderId, identityNumber);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                if (result.failed())
                {
                    errorListener.onDataResultError(result, Environment.getDataResultErrorInfo(result), DgcDataHandler.class,
                            "geteSimProfileDetails");
                    return;
                }
                if (result.hasValidData(ParseProvider.EsimProfileDetails.class))
                {
                    successListener.onSuccess((ParseProvider.EsimProfileDetails)result.getData(), "geteSimProfileDetails");
                    return;
                }
                errorListener.onDataResultError(result, new ErrorInfo(null, R.string.err_generic), DgcDataHandler.class,
                        "geteSimProfileDetails");
            });
        }).start();
    }

    public void geteSimProfileDetailsByMsisdn(String msisdn, DataHandlerErrorListener errorListener,
                                          DataHandlerSuccessListener<ParseProvider.EsimState> successListener)
    {
        new Thread(() -> {

            final DataResult result = DataAccess.getInstance().getEsimProfileDetailsByMsisdn(msisdn, true);

            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                if (result.failed())
                {
                    errorListener.onDataResultError(result, Environment.getDataResultErrorInfo(result), DgcDataHandler.class,
                            "geteSimProfileDetailsByMsisdn");
                    return;
                }
                if (result.hasValidData(ParseProvider.EsimState.class))
                {
                    successListener.onSuccess((ParseProvider.EsimState)result.getData(), "geteSimProfileDetailsByMsisdn");
                    return;
                }
                errorListener.onDataResultError(result, new ErrorInfo(null, R.string.err_generic), DgcDataHandler.class,
                        "geteSimProfileDetailsByMsisdn");
            });
        }).start();
    }

    /**
     * Reads only the cache filled by getMyOrders; returns null for an unknown id or before any
     * successful fetch.
     */
    public Order getOrder(String id)
    {
        if (mapOrders.containsKey(id))
        {
            return mapOrders.get(id);
        }
        return null;
    }

    /**
     * Case-insensitive match, so a tracked id "ab12" matches a request for "AB12". Returns null
     * when nothing is tracked, when the tracked order has no id, or when the ids differ; a null id
     * never matches.
     */
    public Order getOrderTracked(String id)
    {
        if (orderTracked != null && orderTracked.getOrderId() != null &&
                orderTracked.getOrderId().equalsIgnoreCase(id))
        {
            return orderTracked;
        }
        return null;
    }

    /**
     * Maps a payment method code to a string resource, and any unknown code gives orders_na. type
     * must not be null, because a switch on a null String throws NullPointerException.
     */
    public int getPaymentMethodresId(String type)
    {
        switch (type)
        {
            case "benefit_pay":
                return R.string.orders_benefit_pay;
            case "debit_card":
                return R.string.orders_debit_card;
            case "credit_card":
                return R.string.orders_credit_card;
            default:
                return R.string.orders_na;
        }
    }

    /**
     * The int step is boxed to look it up in the map; null comes back for an unknown step or
     * before any status names were loaded.
     */
    public String getStepName(int step)
    {
        if (mapStatusNames.containsKey(step))
        {
            return mapStatusNames.get(step);
        }
        return null;
    }
}
