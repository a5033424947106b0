/*
 * Shows one order's number, delivery details, payment breakdown and cart items, and lets the user
 * copy the order number, open tracking for an item and, for instant-activation eSIM orders,
 * install the eSIM or view its QR code. onCreate reads the order number and an optional identity
 * number from the intent and chooses a loading path. With an identity number the order is fetched
 * through trackOrder; without one it is looked up in the ControllerOrders cache, and the order
 * list is reloaded when it is missing. Each path shows skeleton placeholders first, and fetches
 * eSIM profile details before displayOrder when the order is instant-activation with its eSIM item
 * at status step 4. The field order is shared state: the loaders write it, and display, copy,
 * tracking and eSIM callbacks read it.
 */
package com.selnenia.vivabahrain.feature.orders;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.ControllerEsim;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.InitException;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetEsimIaError;
import com.selnenia.vivabahrain.feature.orders.controller.ControllerOrders;
import com.selnenia.vivabahrain.feature.orders.model.Order;
import com.selnenia.vivabahrain.feature.orders.model.OrderCartItem;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.Skeleton;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.faltenreich.skeletonlayout.SkeletonLayoutUtils;
import com.ixrerex.sdk.IxrerexSDK;
import com.squareup.picasso.Picasso;

/**
 * Setup runs in the no-argument onCreate hook declared by ActionBarActivityBase, not in the
 * framework's onCreate(Bundle), and the layout comes from getContentView.
 */
public class ActivityOrderItems extends ActionBarActivityBase {

    /**
     * Taken from the ORDER_NUMBER extra and reused for refreshes, eSIM profile requests and the
     * tracking screen's extras.
     */
    private String orderNumber;
    /**
     * A non-null value selects the trackOrder loading path and is forwarded to tracking; when it
     * is null, the order is looked up in the ControllerOrders cache instead.
     */
    private String identityNumber;
    /**
     * Null until a load stores an order; error callbacks check it to decide between finishing the
     * screen and redisplaying the previously loaded order.
     */
    private Order order;
    /**
     * Hidden by displaySkeletons while data loads.
     */
    private View ivDocument;
    /**
     * Each skeleton layout wraps one text; showSkeleton swaps in a placeholder and showOriginal
     * restores the content, so displaySkeletons and displayOrder must toggle the same set of
     * layouts.
     */
    private SkeletonLayout skeletonTxtCopyOrderNumber;
    private SkeletonLayout skeletonTxtOrderNumberValue;
    private SkeletonLayout skeletonTxtOrderNumberTitle;
    private SkeletonLayout skeletonTxtDeliveryDetails;
    private SkeletonLayout skeletonTxtDeliveryType;
    private SkeletonLayout skeletonTxtDeliveryAddress1;
    private SkeletonLayout skeletonTxtDeliveryAddress2;
    /**
     * Rebuilt from scratch on every load: one skeleton row while loading, then one inflated view
     * per cart item.
     */
    private LinearLayout llItemsParts;
    /**
     * Hidden while loading and made visible again by displayOrder.
     */
    private LinearLayout llPaymentdetails;
    private SkeletonLayout skeletonTxtPaymentDetails;
    /**
     * Each row is a container whose txtTitle and txtValue children are filled by
     * displayPaymentDetails; viewTotal only gets a value there.
     */
    private View viewTotal, viewUpfronts, viewAdvancedPayments, viewPaymentMethod, viewVat,
            viewDeliveryFees, viewDiscount, viewOverdues;
    /**
     * Disabled while a load or eSIM request is running; the result callbacks turn it back on.
     */
    private SwipeRefreshLayout swipeRefresh;

    /**
     * A plain click listener, so every tap copies the number again and re-marks the label as
     * copied.
     */
    private final View.OnClickListener clickListenerCopy = view -> copyOrderNumber();

    /**
     * The track button's tag holds the cart item's position, set in displayItems; it is unboxed
     * into trackOrder.
     */
    private final OnSingleClickListener clickListenerTrackOrder = new OnSingleClickListener() {
        @Override
        public void onPerformClick (View v) {
            trackOrder((Integer) v.getTag());
        }
    };

    private final OnSingleClickListener clickListenerHowTo = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            openHowTo();
        }
    };

    /**
     * Before installing, refuses to run on a rooted device or with a VPN connected, showing an
     * error sheet with the no-action layout whose callbacks do nothing.
     */
    private final OnSingleClickListener clickListenerInstallEsim = new OnSingleClickListener() {
        @Override
        public void onPerformClick (View v) {
            // The root check comes first, so a rooted device with a VPN up sees only the
            // rooted-device sheet.
            if (IxrerexSDK.isRooted(ActivityOrderItems.this)) {
                new BottomSheetEsimIaError(ActivityOrderItems.this,
                        BottomSheetEsimIaError.LayoutView.NO_ACTION)
                        .display(BottomSheetEsimIaError.ViewState.ROOTED_DEVICE, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                            @Override
                            public void onTryAgain() { }

                            @Override
                            public void onContactUs() { }

                            @Override
                            public void onPhysicalDelivery() { }
                        });
                return;
            }

            if (Environment.isVpnConnected(ActivityOrderItems.this)) {
                new BottomSheetEsimIaError(ActivityOrderItems.this,
                        BottomSheetEsimIaError.LayoutView.NO_ACTION)
                        .display(BottomSheetEsimIaError.ViewState.VPN_CONNECTED, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                            @Override
                            public void onTryAgain() { }

                            @Override
                            public void onContactUs() { }

                            @Override
                            public void onPhysicalDelivery() { }
                        });
                return;
            }

            // The tag is the item position set in displayItems or displayDevicePlanEsimOrder; v is
            // the pressed button itself, which installEsim blanks and later restores.
            installEsim(v, ((Integer) v.getTag()));
        }
    };

    /**
     * Guarded by the same root and VPN checks as the install listener, in the same order.
     */
    private final OnSingleClickListener clickListenerViewQrCode = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            if (IxrerexSDK.isRooted(ActivityOrderItems.this)) {
                new BottomSheetEsimIaError(ActivityOrderItems.this,
                        BottomSheetEsimIaError.LayoutView.NO_ACTION)
                        .display(BottomSheetEsimIaError.ViewState.ROOTED_DEVICE, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                            @Override
                            public void onTryAgain() { }

                            @Override
                            public void onContactUs() { }

                            @Override
                            public void onPhysicalDelivery() { }
                        });
                return;
            }

            if (Environment.isVpnConnected(ActivityOrderItems.this)) {
                new BottomSheetEsimIaError(ActivityOrderItems.this,
                        BottomSheetEsimIaError.LayoutView.NO_ACTION)
                        .display(BottomSheetEsimIaError.ViewState.VPN_CONNECTED, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                            @Override
                            public void onTryAgain() { }

                            @Override
                            public void onContactUs() { }

                            @Override
                            public void onPhysicalDelivery() { }
                        });
                return;
            }

            // The QR code view carries the install button it belongs to as its tag
            viewQrCode((Button) v.getTag());
        }
    };

    @Override
    protected int getContentView() {
        // Layout resource handed to the base class.
        return R.layout.activity_order_items;
    }

    /**
     * Nothing is restored here; the data shown comes from the intent extras read in onCreate.
     */
    @Override
    protected void onRestoreState(Bundle outState) {

    }

    /**
     * Sets up the toolbar, reads the extras, binds views and then starts loading; loadComponents
     * must come before initialize because initialize and the loaders dereference the fields it
     * assigns.
     */
    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setActivityToolbarTitle(getString(R.string.orders_order_items));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // The back icon is only replaced when an action bar was installed.
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        if (getIntent() == null) {
            finish();
        }

        // These extra keys are the same ones trackOrder passes on to the tracking screen.
        orderNumber = getIntent().getStringExtra("ORDER_NUMBER");
        identityNumber = getIntent().getStringExtra("IDENTITY_NUMBER");

        loadComponents();

        // Example: opened with both extras, the order comes from trackOrder; opened with only
        // ORDER_NUMBER, it comes from the cache or a reload of the order list.
        if (identityNumber != null) {
            initialize(orderNumber, identityNumber);

        } else {
            initialize(orderNumber);
        }
    }

    /**
     * Returning true reports the toolbar back press as handled after finishing.
     */
    @Override
    protected boolean onToolbarBackPressed() {
        onDone();
        return true;
    }

    /**
     * No state is saved; the screen depends on its intent extras.
     */
    @Override
    protected void onSaveState(Bundle outState) {

    }

    /**
     * Hardware back, toolbar back and goBack all route to onDone.
     */
    @Override
    public void onBackPressed () {
        onDone();
    }

    @Override
    public void goBack() {
        onDone();
    }

    /**
     * Binds the views used across loads; the payment row fields are containers searched later for
     * their txtTitle and txtValue children.
     */
    private void loadComponents () {
        swipeRefresh = findViewById(R.id.swipeRefresh);

        ivDocument = findViewById(R.id.ivDocument);

        skeletonTxtOrderNumberTitle = findViewById(R.id.skeletonTxtOrderNumberTitle);
        skeletonTxtOrderNumberValue = findViewById(R.id.skeletonTxtOrderNumberValue);
        skeletonTxtCopyOrderNumber = findViewById(R.id.skeletonTxtCopyOrderNumber);
        skeletonTxtDeliveryDetails = findViewById(R.id.skeletonTxtDeliveryDetails);
        skeletonTxtDeliveryType = findViewById(R.id.skeletonTxtDeliveryType);
        skeletonTxtDeliveryAddress1 = findViewById(R.id.skeletonTxtDeliveryAddress1);
        skeletonTxtDeliveryAddress2 = findViewById(R.id.skeletonTxtDeliveryAddress2);
        llItemsParts = findViewById(R.id.llItemsParts);
        llPaymentdetails = findViewById(R.id.llPaymentdetails);
        skeletonTxtPaymentDetails = findViewById(R.id.skeletonTxtPaymentDetails);
        viewPaymentMethod = findViewById(R.id.viewPaymentMethod);
        viewUpfronts = findViewById(R.id.viewUpfronts);
        viewAdvancedPayments = findViewById(R.id.viewAdvancedPayments);
        viewVat = findViewById(R.id.viewVat);
        viewDeliveryFees = findViewById(R.id.viewDeliveryFees);
        viewOverdues = findViewById(R.id.viewOverdues);
        viewDiscount = findViewById(R.id.viewDiscount);
        viewTotal = findViewById(R.id.viewTotal);
    }

    /**
     * Cache path: on a hit the order is shown without a network call unless its eSIM profile
     * details are needed; on a miss reloadOrders fetches the list. The refresh gesture reloads the
     * list even after a cache hit.
     */
    private void initialize (String orderNumber) {
        findViewById(R.id.txtCopyOrderNumber).setOnClickListener(clickListenerCopy);

        order = ControllerOrders.getInstance().getOrder(orderNumber);

        if (order == null) {
            reloadOrders(orderNumber);

        } else {
            // Example: an instant-activation order whose eSIM item is at step 4 needs the
            // profile's download flag and activation code first, so details are fetched with
            // skeletons enabled, because nothing is loading yet on this path.
            if (order.iseSimInstantActivation() &&
                    order.geteSimCartItem() != null &&
                    order.geteSimCartItem().getStatusStep() == 4) {
                loadeSimProfileDetails(orderNumber, true);

            } else {
                displayOrder(order);
            }
        }

        swipeRefresh.setOnRefreshListener(() -> {
            // The spinner is stopped at once because the loader shows skeletons and disables the
            // gesture until a result arrives.
            swipeRefresh.setRefreshing(false);

            reloadOrders(orderNumber);
        });
    }

    /**
     * Identity path: the cache is not consulted; the first load and each refresh go through
     * loadOrder.
     */
    private void initialize (String orderNumber, String identityNumber) {
        findViewById(R.id.txtCopyOrderNumber).setOnClickListener(clickListenerCopy);

        loadOrder(orderNumber, identityNumber);

        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(false);

            loadOrder(orderNumber, identityNumber);
        });
    }

    /**
     * Puts the screen into its loading state; one placeholder item row is added whatever the real
     * item count is, and displayOrder clears it with removeAllViews.
     */
    private void displaySkeletons () {
        swipeRefresh.setEnabled(false);

        ivDocument.setVisibility(View.GONE);

        skeletonTxtCopyOrderNumber.showSkeleton();
        skeletonTxtOrderNumberValue.showSkeleton();
        skeletonTxtOrderNumberTitle.showSkeleton();
        skeletonTxtDeliveryDetails.showSkeleton();
        skeletonTxtDeliveryType.showSkeleton();
        skeletonTxtDeliveryAddress1.showSkeleton();
        skeletonTxtDeliveryAddress2.showSkeleton();

        llItemsParts.removeAllViews();

        // Inflated with a null parent, so the row's root layout parameters are dropped and the
        // LinearLayout applies its defaults on addView.
        View viewOrderItemForSkeleton = getLayoutInflater().inflate(R.layout.view_order_item_for_skeleton, null);
        llItemsParts.addView(viewOrderItemForSkeleton);

        // The Skeleton is not kept, because the whole row is removed when real items are shown.
        Skeleton orderItemSkeleton = SkeletonLayoutUtils.createSkeleton(viewOrderItemForSkeleton);
        orderItemSkeleton.showSkeleton();

        llPaymentdetails.setVisibility(View.GONE);
        skeletonTxtPaymentDetails.showSkeleton();
    }

    /**
     * displaySkeletons is true only on the cache path, where nothing has shown placeholders yet;
     * the loader callbacks pass false because their loader already showed them.
     */
    private void loadeSimProfileDetails (String orderNumber, boolean displaySkeletons) {
        if (displaySkeletons) {
            displaySkeletons();
        }

        // The identity argument is null for a logged-in profile; for a guest it is identityNumber,
        // or an empty string when that is null, as on the cache path.
        ControllerOrders.getInstance().geteSimProfileDetails(
                orderNumber,
                !vivaProfile.isLoggedIn() ? identityNumber != null ? identityNumber : "" :
                        null,
                new DataHandlerErrorListener() {
                    @Override
                    public <T> void onDataResultError(
                            DataResult dataResult,
                            ErrorInfo errorInfo,
                            Class<T> tClass,
                            String name) {

                        // When preProcessResult returns true, the callback stops here and leaves
                        // the screen as it is.
                        if (preProcessResult(dataResult)) {
                            return;
                        }

                        // Example: the details request fails but an order is loaded, so the order
                        // is shown with download marked false, and displayItems then shows no
                        // install or QR controls.
                        if (dataResult.failed() && order != null) {
                            order.seteSimAllowDownload(false);
                            swipeRefresh.setEnabled(true);
                            displayOrder(order);

                        } else {
                            // Without a failed result or without an order there is nothing to
                            // show, so the generic error dialog finishes the screen on dismissal.
                            displayErrorDialog(getString(R.string.err_generic),
                                    () -> finish());
                        }
                    }
                },
                (eSimDetails, nothing) -> {
                    if (order != null) {
                        // The integer flag maps to a boolean only when it equals 1; the activation
                        // code and ICCID are stored on the order for the install and QR actions.
                        order.seteSimAllowDownload(eSimDetails.allowDownload == 1);
                        order.seteSimProfileActivationCode(eSimDetails.activationCode);
                        order.seteSimProfileSimNumber(eSimDetails.simIccId);

                        swipeRefresh.setEnabled(true);

                        displayOrder(order);

                    } else {
                        displayErrorDialog(getString(R.string.err_generic), () -> finish());
                    }
                });
    }

    /**
     * Shows skeletons, then fetches this one order by number and identity; a successful result
     * replaces the field order.
     */
    private void loadOrder (String orderNumber, String identityNumber) {
        displaySkeletons();

        ControllerOrders.getInstance().trackOrder(
                orderNumber,
                identityNumber,
                new DataHandlerErrorListener() {
                    @Override
                    public <T> void onDataResultError(DataResult dataResult, ErrorInfo errorInfo,
                                                      Class<T> tClass, String s) {

                        if (preProcessResult(dataResult)) {
                            return;
                        }

                        // On a failed request the refresh gesture is re-enabled, an API error
                        // shows the server's message and other failures go through the DataResult
                        // dialog. Dismissal finishes when no order was ever loaded, otherwise it
                        // redisplays the earlier order; for example, a failed refresh after a good
                        // first load keeps the old data on screen.
                        if (dataResult.failed()) {
                            swipeRefresh.setEnabled(true);

                            if (dataResult.failedWithApiError()) {
                                displayApiError(dataResult.getApiError(), () -> {
                                    if (order == null) {
                                        finish();

                                    } else {
                                        displayOrder(order);
                                    }
                                });

                            } else {
                                displayErrorDialog(dataResult, () -> {
                                    if (order == null) {
                                        finish();

                                    } else {
                                        displayOrder(order);
                                    }
                                });
                            }

                        } else {
                            // For an error that is not a failed result, the gesture is re-enabled
                            // only when an earlier order can be shown.
                            displayErrorDialog(getString(R.string.err_generic), () -> {
                                if (order == null) {
                                    finish();

                                } else {
                                    swipeRefresh.setEnabled(true);
                                    displayOrder(order);
                                }
                            });
                        }
                    }
                },
                (loadedOrder, nothing) -> {
                    // The field is overwritten even with null, so a null result after an earlier
                    // success ends in the error dialog and finish.
                    order = loadedOrder;

                    if (order != null) {
                        // Here the skeletons are already up, so details are fetched without a
                        // second pass, and the refresh gesture stays disabled until that request
                        // answers.
                        if (order.iseSimInstantActivation() &&
                                order.geteSimCartItem() != null &&
                                order.geteSimCartItem().getStatusStep() == 4) {
                            loadeSimProfileDetails(orderNumber, false);

                        } else {
                            swipeRefresh.setEnabled(true);

                            displayOrder(order);
                        }

                    } else {
                        displayErrorDialog(getString(R.string.err_generic), () -> finish());
                    }
                });
    }

    /**
     * Re-reads the cache before the request so the error callbacks can fall back to a cached
     * order; after success the order is looked up again by number in ControllerOrders rather than
     * taken from the returned list.
     */
    private void reloadOrders (String orderNumber) {
        displaySkeletons();

        order = ControllerOrders.getInstance().getOrder(orderNumber);
        ControllerOrders.getInstance().getMyOrders(new DataHandlerErrorListener() {
            @Override
            public <T> void onDataResultError(DataResult dataResult, ErrorInfo errorInfo,
                                              Class<T> tClass,
                                              String s) {

                if (preProcessResult(dataResult)) {
                    return;
                }

                if (dataResult.failed()) {
                    swipeRefresh.setEnabled(true);

                    if (dataResult.failedWithApiError()) {
                        displayApiError(dataResult.getApiError(), () -> {
                            if (order == null) {
                                finish();

                            } else {
                                displayOrder(order);
                            }
                        });

                    } else {
                        displayErrorDialog(dataResult, () -> {
                            if (order == null) {
                                finish();

                            } else {
                                displayOrder(order);
                            }
                        });
                    }

                } else {
                    displayErrorDialog(getString(R.string.err_generic), () -> {
                        if (order == null) {
                            finish();

                        } else {
                            swipeRefresh.setEnabled(true);
                            displayOrder(order);
                        }
                    });
                }
            }
        }, (orders, nothing) -> {
            // If the number is not found after the reload, order is null and the screen ends
            // through the generic error dialog.
            order = ControllerOrders.getInstance().getOrder(orderNumber);

            if (order != null) {
                if (order.iseSimInstantActivation() &&
                        order.geteSimCartItem() != null &&
                        order.geteSimCartItem().getStatusStep() == 4) {
                    loadeSimProfileDetails(orderNumber, false);

                } else {
                    swipeRefresh.setEnabled(true);

                    displayOrder(order);
                }

            } else {
                displayErrorDialog(getString(R.string.err_generic), () -> finish());
            }
        });
    }

    /**
     * Left empty; loading feedback on this screen comes from the skeleton placeholders.
     */
    @Override
    public void displayProgress () {

    }

    /**
     * Reports success without hiding anything, since no progress view is shown.
     */
    @Override
    public boolean hideProgress () {
        return true;
    }

    /**
     * Swaps every skeleton back to its content, clears the placeholder row and shows the payment
     * panel before filling it. displayPaymentDetails reads the field order rather than this
     * parameter; every caller here passes the field itself.
     */
    private void displayOrder (Order order) {
        skeletonTxtCopyOrderNumber.showOriginal();
        skeletonTxtOrderNumberValue.showOriginal();
        skeletonTxtOrderNumberTitle.showOriginal();
        skeletonTxtDeliveryDetails.showOriginal();
        skeletonTxtDeliveryType.showOriginal();
        skeletonTxtDeliveryAddress1.showOriginal();
        skeletonTxtDeliveryAddress2.showOriginal();
        skeletonTxtPaymentDetails.showOriginal();
        llItemsParts.removeAllViews();
        llPaymentdetails.setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.txtOrderNumberValue)).setText("#" + order.getOrderId());
        // Ends true only when some cart item is a NEW_PLAN_DEVICE in an instant-activation order,
        // stopping at the first match; for example, items [plan, device plan] in such an order
        // give true at the second item.
        boolean hasEquipment = false;
        for (OrderCartItem eachItem : order.getCartItems()) {
            if (eachItem.getItemType().equals(OrderCartItem.CartItemType.NEW_PLAN_DEVICE) &&
                    order.iseSimInstantActivation()) {
                hasEquipment = true;

            } else {
                hasEquipment = false;
            }

            if (hasEquipment) {
                break;
            }
        }

        // Delivery details are shown for orders that are not instant activation and for instant
        // orders that include a device; a pure eSIM instant order hides the block.
        if (hasEquipment || !order.iseSimInstantActivation()) {
            ((TextView) findViewById(R.id.txtDeliveryType)).setText(order.getDeliveryMethod());
            ((TextView) findViewById(R.id.txtDeliveryAddress1)).setText(order.getDeliveryAddress1(
                    getString(R.string.orders_delivery_details_house),
                    getString(R.string.orders_delivery_details_road),
                    getString(R.string.orders_delivery_details_block)));
            ((TextView) findViewById(R.id.txtDeliveryAddress2)).setText(order.getDeliveryAddress2(
                    getString(R.string.orders_kingdom_of_bahrain)));

        } else {
            findViewById(R.id.viewDeliveryDetails).setVisibility(View.GONE);
        }

        // Payment rows are filled before the item rows are rebuilt.
        displayPaymentDetails();

        displayItems(order);
    }

    /**
     * Every value is printed as "BD " plus formatBigDecimal of the stripped amount at 2, then
     * toPlainString, which avoids exponent form since stripTrailingZeros turns 100.000 into 1E+2.
     * The discount reads "-BD x" left to right and "BD x -" in RTL, tinted green.
     */
    private void displayPaymentDetails () {
        ((TextView) viewPaymentMethod.findViewById(R.id.txtTitle)).setText(
                R.string.orders_payment_details_payment_method);
        ((TextView) viewUpfronts.findViewById(R.id.txtTitle)).setText(
                R.string.orders_payment_details_upfronts);
        ((TextView) viewAdvancedPayments.findViewById(R.id.txtTitle)).setText(
                R.string.orders_payment_details_advance_payments);
        ((TextView) viewVat.findViewById(R.id.txtTitle)).setText(
                R.string.orders_payment_details_vat);
        ((TextView) viewDeliveryFees.findViewById(R.id.txtTitle)).setText(
                R.string.orders_payment_details_delivery_fees);
        ((TextView) viewOverdues.findViewById(R.id.txtTitle)).setText(
                R.string.orders_payment_details_overdues);
        ((TextView) viewDiscount.findViewById(R.id.txtTitle)).setText(
                R.string.orders_payment_details_discount);

        ((TextView) viewPaymentMethod.findViewById(R.id.txtValue)).setText(
                order.getPaymentMethod());
        ((TextView) viewTotal.findViewById(R.id.txtValue)).setText("BD " + Environment.formatBigDecimal(
                order.getTotalPaid().stripTrailingZeros(), 2).toPlainString());

        ((TextView) viewUpfronts.findViewById(R.id.txtValue)).setText("BD " + Environment.formatBigDecimal(
                order.getUpfront().stripTrailingZeros(), 2).toPlainString());
        ((TextView) viewAdvancedPayments.findViewById(R.id.txtValue)).setText("BD "
                + Environment.formatBigDecimal(order.getAdvancePayment().stripTrailingZeros(),
                2).toPlainString());
        ((TextView) viewVat.findViewById(R.id.txtValue)).setText("BD " + Environment.formatBigDecimal(
                order.getVat().stripTrailingZeros(), 2).toPlainString());
        ((TextView) viewDiscount.findViewById(R.id.txtValue)).setText(!Environment.isRTL(
                this) ? "-BD " + Environment.formatBigDecimal(order.getDiscount().stripTrailingZeros(),
                2).toPlainString() : "BD " + Environment.formatBigDecimal(
                order.getDiscount().stripTrailingZeros(), 2).toPlainString() + " -");
        ((TextView) viewDiscount.findViewById(R.id.txtValue)).setTextColor(ContextCompat.getColor(
                this, R.color.colorgreen));

        // Instant-activation orders carry no delivery, so the delivery fee row is hidden for them.
        if (order.iseSimInstantActivation()) {
            viewDeliveryFees.setVisibility(View.GONE);

        } else {
            ((TextView) viewDeliveryFees.findViewById(R.id.txtValue)).setText("BD " + Environment.formatBigDecimal(
                    order.getDelivery().stripTrailingZeros(), 2).toPlainString());
        }

        ((TextView) viewOverdues.findViewById(R.id.txtValue)).setText("BD " + Environment.formatBigDecimal(
                order.getOverduePayment().stripTrailingZeros(), 2).toPlainString());
    }

    /**
     * Inflates one view per cart item in getCartItems order; index is that position, placed on the
     * track and install buttons and later sent to the tracking screen as CART_ITEM_INDEX.
     */
    private void displayItems (Order order) {
        int index = 0;

        for (OrderCartItem eachItem : order.getCartItems()) {
            View viewOrderItem = getLayoutInflater().inflate(R.layout.view_order_item, null);

            String orderItemState;

            // At step 4 an instant-activation item reads "ready" when download is allowed and
            // "enabled" otherwise; every other case takes the controller's step name.
            if (order.iseSimInstantActivation() && eachItem.getStatusStep() == 4) {
                orderItemState = getString(order.iseSimAllowDownload()
                                ? R.string.esim_ia_state_ready
                                : R.string.esim_ia_state_enabled);

            } else {
                orderItemState = ControllerOrders.getInstance().getStepName(eachItem.getStatusStep());
            }

            ((TextView) viewOrderItem.findViewById(R.id.txtOrderItemState)).setText(
                    orderItemState);

            View viewState1 = viewOrderItem.findViewById(R.id.viewState1);
            View viewState2 = viewOrderItem.findViewById(R.id.viewState2);
            View viewState3 = viewOrderItem.findViewById(R.id.viewState3);
            View viewState4 = viewOrderItem.findViewById(R.id.viewState4);

            // Steps 1 to 4 light that many indicators at full opacity and dim the rest to 0.3; for
            // example, step 2 lights the first two. Steps above 4 leave the layout's alphas
            // untouched.
            if (eachItem.getStatusStep() <= 4) {
                viewState1.setAlpha(eachItem.getStatusStep() >= 1 ? 1.0f : 0.3f);
                viewState2.setAlpha(eachItem.getStatusStep() >= 2 ? 1.0f : 0.3f);
                viewState3.setAlpha(eachItem.getStatusStep() >= 3 ? 1.0f : 0.3f);
                viewState4.setAlpha(eachItem.getStatusStep() >= 4 ? 1.0f : 0.3f);
            }

            // Defaults for each item before the branches below change them: install hidden,
            // tracking and the state row visible.
            viewOrderItem.findViewById(R.id.btnInstallEsim).setVisibility(View.GONE);
            viewOrderItem.findViewById(R.id.btnTrackOrder).setVisibility(View.VISIBLE);
            viewOrderItem.findViewById(R.id.llOrderItemState).setVisibility(View.VISIBLE);

            // Three cases: a device item in a downloadable instant order gets the device layout;
            // other items of an instant order lose tracking unless they are device items and gain
            // install and QR controls when download is allowed; items of other orders keep the
            // defaults.
            if (eachItem.getItemType().equals(OrderCartItem.CartItemType.NEW_PLAN_DEVICE) &&
                    order.iseSimInstantActivation() && order.iseSimAllowDownload()) {
                displayDevicePlanEsimOrder(viewOrderItem, index, eachItem);

            } else if (order.iseSimInstantActivation()) {
                if (!eachItem.getItemType().equals(OrderCartItem.CartItemType.NEW_PLAN_DEVICE)) {
                    viewOrderItem.findViewById(R.id.btnTrackOrder).setVisibility(View.GONE);
                }

                if (order.iseSimAllowDownload()) {
                    findViewById(R.id.viewDisclaimerInfo).setVisibility(View.VISIBLE);

                    viewOrderItem.findViewById(R.id.btnInstallEsim).setVisibility(View.VISIBLE);
                    viewOrderItem.findViewById(R.id.llViewQrCode).setVisibility(View.VISIBLE);
                    // The install button's tag is the item position, and the QR row's tag is the
                    // install button, so the QR listener can put that button into its loading
                    // state.
                    viewOrderItem.findViewById(R.id.btnInstallEsim).setTag(index);
                    viewOrderItem.findViewById(R.id.btnInstallEsim)
                            .setOnClickListener(clickListenerInstallEsim);
                    viewOrderItem.findViewById(R.id.llViewQrCode).setTag(
                            viewOrderItem.findViewById(R.id.btnInstallEsim));
                    viewOrderItem.findViewById(R.id.llViewQrCode)
                            .setOnClickListener(clickListenerViewQrCode);

                    viewOrderItem.findViewById(R.id.viewHowTo).setVisibility(View.VISIBLE);
                    viewOrderItem.findViewById(R.id.viewHowTo).setOnClickListener(clickListenerHowTo);

                    // With install controls visible, the state row is hidden to make room.
                    viewOrderItem.findViewById(R.id.llOrderItemState).setVisibility(View.GONE);

                    // May disable the just-shown install button on devices that cannot install an
                    // eSIM.
                    checkIfEsimSupported((Button) viewOrderItem.findViewById(R.id.btnInstallEsim));
                }
            }

            LinearLayout llOrderItemParts = viewOrderItem.findViewById(R.id.llOrderItemParts);
            llOrderItemParts.removeAllViews();

            // Adds one part view per i from 0 to getCount() - 1; a part shows a remote image, a
            // local image resource or, lacking both, a font glyph in the text view.
            for (int i = 0; i < eachItem.getCount(); i++) {
                View viewOrderItemPart = getLayoutInflater().inflate(R.layout.view_order_item_part, null);

                ((TextView) viewOrderItemPart.findViewById(R.id.txtOrderItemPartName)).setText(
                        eachItem.getDisplayText(i, this));

                if (eachItem.hasImageUrl(i) || eachItem.hasImageResource(i)) {
                    // INVISIBLE rather than GONE keeps the unused view's space, so image and glyph
                    // parts line up the same way.
                    viewOrderItemPart.findViewById(R.id.txtOrderItemPart).setVisibility(View.INVISIBLE);
                    viewOrderItemPart.findViewById(R.id.ivOrderItemPart).setVisibility(View.VISIBLE);

                    if (eachItem.hasImageUrl(i)) {
                        Picasso.get()
                                .load(eachItem.getImageUrl(i))
                                .into((ImageView) viewOrderItemPart.findViewById(R.id.ivOrderItemPart));

                    } else {
                        // The dimension is converted to pixels and truncated to an int for
                        // setPadding.
                        final int padding = (int) getResources().getDimension(R.dimen.generic_15);
                        viewOrderItemPart.findViewById(R.id.ivOrderItemPart).setPadding(padding, padding, padding, padding);

                        ((ImageView) viewOrderItemPart.findViewById(R.id.ivOrderItemPart)).setImageResource(eachItem.getImageResId(i));
                    }

                } else {
                    viewOrderItemPart.findViewById(R.id.txtOrderItemPart).setVisibility(View.VISIBLE);
                    viewOrderItemPart.findViewById(R.id.ivOrderItemPart).setVisibility(View.INVISIBLE);

                    ((TextView) viewOrderItemPart.findViewById(R.id.txtOrderItemPart)).setText(
                            eachItem.getImageFontCode(i));
                }

                // The instant-activation label follows the cart item's own flag, not the order's.
                viewOrderItemPart.findViewById(R.id.txtOrderItemEsimInstantActivation).setVisibility(View.GONE);
                if (eachItem.iseSimInstantActivation()) {
                    viewOrderItemPart.findViewById(R.id.txtOrderItemEsimInstantActivation).setVisibility(View.VISIBLE);
                }

                ((TextView) viewOrderItemPart.findViewById(R.id.txtOrderItemPartDescription)).setMaxLines(1);
                ((TextView) viewOrderItemPart.findViewById(R.id.txtOrderItemPartDescription)).setEllipsize(TextUtils.TruncateAt.END);

                // A null subtext hides the description line; otherwise it is shown on one line,
                // ellipsized at its end.
                viewOrderItemPart.findViewById(R.id.txtOrderItemPartDescription).setVisibility(
                        eachItem.getDisplaySubText(i) == null ? View.GONE : View.VISIBLE);
                ((TextView) viewOrderItemPart.findViewById(R.id.txtOrderItemPartDescription)).setText(
                        eachItem.getDisplaySubText(i));

                // Shown only for the main equipment part of an existing-plan device bought without
                // a plan; the text is the formatted number with its code removed, then the plan
                // name in parentheses, and both expressions must keep the same condition.
                viewOrderItemPart.findViewById(R.id.txtOrderItemPartOnPlan).setVisibility(
                        eachItem.getItemType().equals(OrderCartItem.CartItemType.EXISTING_PLAN_DEVICE) &&
                                eachItem.isMainEquipment(i) && !eachItem.isWithPlan() ? View.VISIBLE
                                : View.GONE);
                ((TextView) viewOrderItemPart.findViewById(R.id.txtOrderItemPartOnPlan)).setText(
                        eachItem.getItemType().equals(OrderCartItem.CartItemType.EXISTING_PLAN_DEVICE) &&
                                eachItem.isMainEquipment(i) &&
                                !eachItem.isWithPlan() ?
                                String.format(
                                        getString(
                                                R.string.orders_existing_plan_number),
                                        Environment.removeCodeFromMsisdn(eachItem.getCartItem().plan.planSelectedNumber))
                                        + " ("
                                        + eachItem.getCartItem().plan.planName
                                        + ")" :
                                "");

                // A null contract duration hides the price line; otherwise the duration text is
                // shown there.
                String contractDuration = eachItem.getContractDuration(i, this);

                if (contractDuration == null) {
                    viewOrderItemPart.findViewById(R.id.txtOrderItemPartPrice).setVisibility(View.GONE);

                } else {
                    ((TextView) viewOrderItemPart.findViewById(R.id.txtOrderItemPartPrice)).setText(contractDuration);
                }

                llOrderItemParts.addView(viewOrderItemPart);
            }

            // The finished item view is appended in cart order, so its position in llItemsParts
            // equals index.
            llItemsParts.addView(viewOrderItem);

            // index grows only at the end of each pass, so the tag here matches the one given to
            // the install button above.
            viewOrderItem.findViewById(R.id.btnTrackOrder).setTag(index);
            viewOrderItem.findViewById(R.id.btnTrackOrder).setOnClickListener(clickListenerTrackOrder);

            index += 1;
        }
    }

    /**
     * Layout for a device item with an eSIM in a downloadable instant order: the disclaimer gets
     * device-specific text, tracking stays, the plain install button goes INVISIBLE so its space
     * is kept, the device install button takes its place, and the QR row ends hidden.
     */
    private void displayDevicePlanEsimOrder (View viewOrderItem, int index, OrderCartItem item) {
        findViewById(R.id.viewDisclaimerInfo).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.viewDisclaimerInfo).findViewById(R.id.txtInfo)).setText(
                R.string.orders_ordered_items_plan_device_esim_disclaimer);

        viewOrderItem.findViewById(R.id.btnTrackOrder).setVisibility(View.VISIBLE);
        viewOrderItem.findViewById(R.id.btnInstallEsim).setVisibility(View.INVISIBLE);
        viewOrderItem.findViewById(R.id.llViewQrCode).setVisibility(View.VISIBLE);

        viewOrderItem.findViewById(R.id.btnInstallEsimForDevice).setVisibility(View.VISIBLE);
        viewOrderItem.findViewById(R.id.btnInstallEsimForDevice).setTag(index);
        viewOrderItem.findViewById(R.id.btnInstallEsimForDevice)
                .setOnClickListener(clickListenerInstallEsim);

        viewOrderItem.findViewById(R.id.viewHowTo).setVisibility(View.VISIBLE);
        viewOrderItem.findViewById(R.id.viewHowTo).setOnClickListener(clickListenerHowTo);
        viewOrderItem.findViewById(R.id.llViewQrCode).setVisibility(View.GONE);

        // Device support is checked before the step check; either one may disable the button.
        checkIfEsimSupported((Button) viewOrderItem.findViewById(R.id.btnInstallEsimForDevice));

        // Example: step 3 means the item has not reached step 4, so the device install button is
        // disabled and the QR row stays hidden.
        if (item.getStatusStep() < 4) {
            disableButtonAct(
                    (Button) viewOrderItem.findViewById(R.id.btnInstallEsimForDevice));

            viewOrderItem.findViewById(R.id.llViewQrCode)
                    .setVisibility(View.GONE);
        }
    }

    // Disables the install button on pre-P devices, devices without eSIM support and Huawei devices
    private void checkIfEsimSupported (Button btnInstall) {
        // The OR short-circuits: below API level P the button is disabled without touching
        // ControllerEsim; if initialize returns false, isEsimSupported is not asked; an
        // InitException also disables it.
        try {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                    (ControllerEsim.getInstance().initialize(this) &&
                            !ControllerEsim.getInstance().isEsimSupported())) ||
                    Environment.isHuaweiServicesAvailable(this)) {

                disableButtonAct(btnInstall);
            }

        } catch (InitException ex) {
            disableButtonAct(btnInstall);
        }
    }

    /**
     * Marks the copy label as done, using grey text and a copied icon on the right in RTL and on
     * the left otherwise, then puts the bare order id, without the "#" shown on screen, on the
     * clipboard under the label "Order ID". onResume resets the label.
     */
    private void copyOrderNumber () {
        TextView txtCopyOrderNumber = findViewById(R.id.txtCopyOrderNumber);

        txtCopyOrderNumber.setText(R.string.generic_copied);
        txtCopyOrderNumber.setTextColor(
                ContextCompat.getColor(this, R.color.colorsubtext));

        if (Environment.isRTL(this)) {
            txtCopyOrderNumber.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    AppCompatResources.getDrawable(this,
                            R.drawable.ic_nto2_dm_copied_grey), null);

        } else {
            txtCopyOrderNumber.setCompoundDrawablesWithIntrinsicBounds(
                    AppCompatResources.getDrawable(this,
                            R.drawable.ic_nto2_dm_copied_grey), null, null, null);
        }

        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Order ID", order.getOrderId());
        clipboard.setPrimaryClip(clip);
    }

    /**
     * The value received is the item position from the button tag. The identity path passes its
     * original extras on; otherwise the order id of the loaded order is sent. The screen is
     * started with request code 2173.
     */
    private void trackOrder (int cartItemId) {
        Intent intent = new Intent(this, ActivityOrderTrack.class);

        if (identityNumber != null) {
            intent.putExtra("ORDER_NUMBER", orderNumber);
            intent.putExtra("IDENTITY_NUMBER", identityNumber);

        } else {
            intent.putExtra("ORDER_NUMBER", order.getOrderId());
        }

        intent.putExtra("CART_ITEM_INDEX", cartItemId);
        startActivityForResult(intent, 2173);
    }

    /**
     * Restores the pink copy label and icon, placed by layout direction as in copyOrderNumber.
     */
    private void resetCopyOrderNumber () {
        TextView txtCopyOrderNumber = findViewById(R.id.txtCopyOrderNumber);

        txtCopyOrderNumber.setText(R.string.generic_copy);
        txtCopyOrderNumber.setTextColor(
                ContextCompat.getColor(this, R.color.colorpink));

        if (Environment.isRTL(this)) {
            txtCopyOrderNumber.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    AppCompatResources.getDrawable(this, R.drawable.ic_orders_copy_pink), null);

        } else {
            txtCopyOrderNumber.setCompoundDrawablesWithIntrinsicBounds(
                    AppCompatResources.getDrawable(this, R.drawable.ic_orders_copy_pink), null, null, null);
        }
    }

    /**
     * Resetting on each resume means a return to this screen shows the copy action again after an
     * earlier copy.
     */
    @Override
    protected void onResume () {
        super.onResume();

        resetCopyOrderNumber();
    }

    /**
     * The single exit point for back and up actions.
     */
    private void onDone () {
        finish();
    }

    private void onCheckEsimProfileDetails () {

    }

    /**
     * Puts the pressed button and the QR row into a loading state and detaches their listeners, so
     * repeat taps cannot start a second request; both result callbacks restore text, listeners and
     * the refresh gesture. The identity argument here is identityNumber as is for guests, with no
     * empty-string fallback.
     */
    private void installEsim (View v, int index) {
        findViewById(R.id.pbButtonLoading).setVisibility(View.VISIBLE);
        ((Button) v).setText("");
        v.setOnClickListener(null);

        findViewById(R.id.pbViewQrCodeLoading).setVisibility(View.VISIBLE);
        findViewById(R.id.txtViewQrCode).setVisibility(View.GONE);
        findViewById(R.id.llViewQrCode).setOnClickListener(null);

        swipeRefresh.setEnabled(false);

        ControllerOrders.getInstance().geteSimProfileDetails(
                orderNumber,
                !vivaProfile.isLoggedIn() ? identityNumber : null,
                new DataHandlerErrorListener() {
                    @Override
                    public <T> void onDataResultError(
                            DataResult dataResult,
                            ErrorInfo errorInfo,
                            Class<T> tClass,
                            String name) {

                        // Failure undoes the loading state, then shows the generic error message.
                        findViewById(R.id.pbButtonLoading).setVisibility(View.GONE);
                        ((Button) v).setText(R.string.esim_ia_ready_activation_act);
                        v.setOnClickListener(clickListenerInstallEsim);

                        findViewById(R.id.pbViewQrCodeLoading).setVisibility(View.GONE);
                        findViewById(R.id.txtViewQrCode).setVisibility(View.VISIBLE);
                        findViewById(R.id.llViewQrCode).setOnClickListener(clickListenerViewQrCode);

                        swipeRefresh.setEnabled(true);

                        displayErrorDialog(R.string.err_generic);
                    }
                },
                (eSimDetails, nothing) -> {
                    findViewById(R.id.pbButtonLoading).setVisibility(View.GONE);
                    ((Button) v).setText(R.string.esim_ia_ready_activation_act);
                    v.setOnClickListener(clickListenerInstallEsim);

                    findViewById(R.id.pbViewQrCodeLoading).setVisibility(View.GONE);
                    findViewById(R.id.txtViewQrCode).setVisibility(View.VISIBLE);
                    findViewById(R.id.llViewQrCode).setOnClickListener(clickListenerViewQrCode);

                    // The profile values returned are stored on the order before deciding what to
                    // show.
                    if (order != null) {
                        order.seteSimAllowDownload(eSimDetails.allowDownload == 1);
                        order.seteSimProfileActivationCode(eSimDetails.activationCode);
                        order.seteSimProfileSimNumber(eSimDetails.simIccId);
                        swipeRefresh.setEnabled(true);

                        // Example: download 1 and geo 1 starts activation, tagged with the screen
                        // name and Login or Guest; geo not 1 shows the out-of-country sheet;
                        // download 0 with geo 1 shows nothing beyond the restored button.
                        if (eSimDetails.allowDownload == 1 && eSimDetails.allowGeoDownload == 1) {
                            startESimActivation(order.geteSimProfileActivationCode(),
                                    "Orders Screen",
                                    (vivaProfile.isLoggedIn() ? "Login" : "Guest"));

                        } else if (eSimDetails.allowGeoDownload != 1) {
                            new BottomSheetEsimIaError(
                                    ActivityOrderItems.this,
                                    BottomSheetEsimIaError.LayoutView.ESIM_OUT_OF_COUNTRY)
                                    .display(BottomSheetEsimIaError.ViewState.ESIM_OUT_OF_COUNTRY, null, null,
                                            new BottomSheetEsimIaError.FingerprintErrorListener() {
                                                @Override
                                                public void onTryAgain() {
                                                }

                                                @Override
                                                public void onContactUs() {
                                                }

                                                @Override
                                                public void onPhysicalDelivery() {
                                                }
                                            });
                        }

                    } else {
                        // With no order loaded there is nothing to update, so the screen finishes
                        // after the generic error.
                        displayErrorDialog(getString(R.string.err_generic), () -> finish());
                    }
                });
    }

    /**
     * btnInstall comes from the QR row's tag and is put into the same loading state as in
     * installEsim, which the callbacks later undo.
     */
    private void viewQrCode (Button btnInstall) {
        findViewById(R.id.pbButtonLoading).setVisibility(View.VISIBLE);
        btnInstall.setText("");
        btnInstall.setOnClickListener(null);

        findViewById(R.id.pbViewQrCodeLoading).setVisibility(View.VISIBLE);
        findViewById(R.id.txtViewQrCode).setVisibility(View.GONE);
        findViewById(R.id.llViewQrCode).setOnClickListener(null);

        swipeRefresh.setEnabled(false);

        ControllerOrders.getInstance().geteSimProfileDetails(
                orderNumber,
                !vivaProfile.isLoggedIn() ? identityNumber : null,
                new DataHandlerErrorListener() {
                    @Override
                    public <T> void onDataResultError(
                            DataResult dataResult,
                            ErrorInfo errorInfo,
                            Class<T> tClass,
                            String name) {

                        findViewById(R.id.pbButtonLoading).setVisibility(View.GONE);
                        btnInstall.setText(R.string.esim_ia_ready_activation_act);
                        btnInstall.setOnClickListener(clickListenerInstallEsim);

                        findViewById(R.id.pbViewQrCodeLoading).setVisibility(View.GONE);
                        findViewById(R.id.txtViewQrCode).setVisibility(View.VISIBLE);
                        findViewById(R.id.llViewQrCode).setOnClickListener(clickListenerViewQrCode);

                        swipeRefresh.setEnabled(true);

                        displayErrorDialog(R.string.err_generic);
                    }
                },
                (eSimDetails, nothing) -> {
                    // QR code generation runs off the main thread, the UI is updated back on it
                    Thread thread = new Thread(() -> {
                        // The bitmap is built from the activation code in the response, before
                        // that code is stored on the order.
                        Bitmap mBitmap = generateEsimQRCode(eSimDetails.activationCode);

                        // Restoring the controls, updating the order and showing sheets all happen
                        // in this posted runnable, after the bitmap exists.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            findViewById(R.id.pbButtonLoading).setVisibility(View.GONE);
                            btnInstall.setText(R.string.esim_ia_ready_activation_act);
                            btnInstall.setOnClickListener(clickListenerInstallEsim);

                            findViewById(R.id.pbViewQrCodeLoading).setVisibility(View.GONE);
                            findViewById(R.id.txtViewQrCode).setVisibility(View.VISIBLE);
                            findViewById(R.id.llViewQrCode).setOnClickListener(clickListenerViewQrCode);

                            if (order != null) {
                                order.seteSimAllowDownload(eSimDetails.allowDownload == 1);
                                order.seteSimProfileActivationCode(eSimDetails.activationCode);
                                order.seteSimProfileSimNumber(eSimDetails.simIccId);
                                swipeRefresh.setEnabled(true);

                                // Same gating as installEsim: both flags at 1 show the QR sheet
                                // with the generated bitmap, and a geo flag other than 1 shows the
                                // out-of-country sheet.
                                if (eSimDetails.allowDownload == 1 && eSimDetails.allowGeoDownload == 1) {
                                    displayEsimQrCodeSheet(order.geteSimProfileActivationCode(),
                                            mBitmap, "Orders Screen",
                                            (vivaProfile.isLoggedIn() ? "Login" : "Guest"));

                                } else if (eSimDetails.allowGeoDownload != 1) {
                                    new BottomSheetEsimIaError(
                                            ActivityOrderItems.this,
                                            BottomSheetEsimIaError.LayoutView.ESIM_OUT_OF_COUNTRY)
                                            .display(BottomSheetEsimIaError.ViewState.ESIM_OUT_OF_COUNTRY, null, null,
                                                    new BottomSheetEsimIaError.FingerprintErrorListener() {
                                                        @Override
                                                        public void onTryAgain() {
                                                        }

                                                        @Override
                                                        public void onContactUs() {
                                                        }

                                                        @Override
                                                        public void onPhysicalDelivery() {
                                                        }
                                                    });
                                }

                            } else {
                                displayErrorDialog(getString(R.string.err_generic), () -> finish());
                            }
                        });
                    });
                    thread.start();
                });
    }

    /**
     * Opens the eSIM how-to page in a web view, choosing the Arabic or English page from the
     * profile's language and titling it with esim_ia_howto.
     */
    private void openHowTo () {
        openWebview(
                vivaProfile.isInArabic() ?
                    "https://www.operator.example/ar/mobile/esim?source=mapp" :
                    "https://www.operator.example/en/mobile/esim?source=mapp",
                getString(R.string.esim_ia_howto));
    }

}
