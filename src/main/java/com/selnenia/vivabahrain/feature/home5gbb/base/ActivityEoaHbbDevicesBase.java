/*
 * Provides shared behaviour for screens that list home broadband devices and routers. It reads
 * plan, cart and session identifiers from the launching Intent and draws device cards two to a
 * row. It also toggles the modal progress overlay, shows error dialogs and sends "Product Added"
 * analytics events. Subclasses decide what a device tap does through onDeviceClicked. A result
 * carrying HALT=1 is passed upward by finishing each screen with the same data. Shared order state
 * lives in the EoaHbbDataHandler singleton, which haltOrder resets and the analytics methods read.
 */
package com.selnenia.vivabahrain.feature.home5gbb.base;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.VivaAppClass;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaCart;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbDataHandler;
import com.selnenia.vivabahrain.feature.home5gbb.model.HBBDevice;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public abstract class ActivityEoaHbbDevicesBase extends ActionBarActivityBase implements IEkycApiHandler {

    /**
     * True only when the launching Intent has ADD_TO_CART equal to 1; set once in onCreate and
     * otherwise stays false.
     */
    protected boolean addToExistinCartItem = false;
    /**
     * These identifier fields are filled from Intent extras in onCreate and stay null when the
     * extra is absent or the Intent is null.
     */
    protected String planPartCode = null;
    protected String planContractPartCode = null;
    protected String cartId = null;
    protected String eshopCartId = null;
    /**
     * Read only by the single-device analytics overload; the no-argument overload takes its
     * session id from EoaHbbDataHandler instead.
     */
    protected String sessionId = null;

    /**
     * showDevice stores the HBBDevice as the tag of the clickable card area, and this listener
     * casts it back; a view without a tag passes null to onDeviceClicked.
     */
    protected final View.OnClickListener clickListenerDevice = v -> onDeviceClicked((HBBDevice) v.getTag());

    protected abstract void onDeviceClicked(HBBDevice device);

    protected final View.OnClickListener clickListenerSkip = v -> onSkipClicked();

    /**
     * Empty by default; subclasses that offer a skip action override it.
     */
    protected void onSkipClicked(){}

    /**
     * The cart icon opens the cart with back navigation allowed.
     */
    protected final View.OnClickListener clickListenerCart = v -> openCart(true);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A HALT=1 result, as built by haltOrder in a child screen, finishes this screen with the
        // same Intent, so the halt travels back through each stacked screen. Any other result,
        // including a null Intent, goes to the base handling.
        if (data != null && data.getIntExtra("HALT", 0) == 1)
            finishWithIntent(data);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent i = new Intent();
        // The caller reads this flag from the result Intent.
        i.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(i);
    }

    @Override
    public boolean hideProgress() {
        // Both the spinner and its surrounding container are hidden, mirroring displayProgress,
        // which shows the same two views.
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        return true;
    }

    @Override
    public void onProgress() {

    }

    @Override
    public void onEndProgress() {

    }

    @Override
    public void displayProgress() {
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate() {
        if (this.getIntent() != null) {
            // getIntExtra falls back to 0 when the extra is missing, so a missing flag means
            // false; missing string extras come back as null.
            addToExistinCartItem = getIntent().getIntExtra("ADD_TO_CART", 0) == 1;
            planPartCode = getIntent().getStringExtra("PLAN_PART_CODE");
            planContractPartCode = getIntent().getStringExtra("PLAN_CONTRACT_PART_CODE");
            cartId = getIntent().getStringExtra("CART_ID");
            eshopCartId = getIntent().getStringExtra("ESHOP_CART_ID");
            sessionId = getIntent().getStringExtra("SESSION_ID");
        }

        // Not every layout has a cart icon, so the lookup is null-checked before the listener is
        // attached.
        if (findViewById(R.id.ivCart) != null)
            findViewById(R.id.ivCart).setOnClickListener(clickListenerCart);
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    public void onDataError() {

    }

    @Override
    public <T> void onError(DataResult result, Class<T> resultClass, String methodName) {
        // When preProcessResult returns true, the result is treated as handled and no dialog is
        // shown.
        if (preProcessResult(result))
            return;

        // The branch chooses the dialog: an API error message, a dialog built from another
        // failure, or a generic message when the result did not report a failure. In every branch,
        // dismissing the dialog finishes the screen only when the failed call was one of the four
        // device or router list loads, matched by name ignoring case. After any other failure the
        // user stays on the screen.
        if (result.failed()) {
            if (result.failedWithApiError()) {
                displayApiError(result.getApiError(), () -> {
                    if (methodName.equalsIgnoreCase("getEoaHbbPlanDevices") || methodName.equalsIgnoreCase("getEoaHbbPlanRouters") ||
                            methodName.equalsIgnoreCase("getEoaGuestHbbPlanDevices") || methodName.equalsIgnoreCase("getEoaGuestHbbPlanRouters")) {
                        finish();
                    }
                });
            } else {
                displayErrorDialog(result, () -> {
                    if (methodName.equalsIgnoreCase("getEoaHbbPlanDevices") || methodName.equalsIgnoreCase("getEoaHbbPlanRouters") ||
                            methodName.equalsIgnoreCase("getEoaGuestHbbPlanDevices") || methodName.equalsIgnoreCase("getEoaGuestHbbPlanRouters")) {
                        finish();
                    }
                });
            }
        } else {
            displayErrorDialog(R.string.err_generic, () -> {
                if (methodName.equalsIgnoreCase("getEoaHbbPlanDevices") || methodName.equalsIgnoreCase("getEoaHbbPlanRouters") ||
                        methodName.equalsIgnoreCase("getEoaGuestHbbPlanDevices") || methodName.equalsIgnoreCase("getEoaGuestHbbPlanRouters")) {
                    finish();
                }
            });
        }
    }

    /**
     * Each row holds two card slots, and firstRouter picks the left one. While the first slot is
     * filled the second is INVISIBLE, which keeps its space, so a row holding one device keeps two
     * columns. Filling the second slot makes it visible.
     */
    protected void showDevice(HBBDevice device, boolean firstRouter, View row) {
        View router1View = row.findViewById(R.id.viewRouter1);
        View router2View = row.findViewById(R.id.viewRouter2);

        View routerView = firstRouter ? router1View : router2View;

        router2View.setVisibility(firstRouter ? View.INVISIBLE : View.VISIBLE);

        ((TextView) routerView.findViewById(R.id.txtBrand)).setText(device.getDevice().getManufacturer());
        ((TextView) routerView.findViewById(R.id.txtTitle)).setText(device.getDevice().getName());
        ImageView ivDevice = routerView.findViewById(R.id.ivDevice);
        // The old bitmap is cleared before Picasso loads the new image, so a reused row does not
        // briefly show the previous device.
        ivDevice.setImageBitmap(null);
        routerView.findViewById(R.id.ivColorSelector).setVisibility(View.INVISIBLE);
        routerView.findViewById(R.id.ivColorSelectorTick).setVisibility(View.INVISIBLE);
        Picasso.get().load(device.getDevice().getMainImage()).into(ivDevice);
        showDevicePrice(device, routerView);
        ((TextView) routerView.findViewById(R.id.llDeviceTag).findViewById(R.id.txtDeviceTag)).setText(device.getDevice().getTag());
        // getTagColor must be a colour string that Color.parseColor accepts, or it throws
        // IllegalArgumentException. The filter tints the tag's background drawable.
        routerView.findViewById(R.id.llDeviceTag).getBackground().setColorFilter(Color.parseColor(device.getDevice().getTagColor()), PorterDuff.Mode.SRC_ATOP);

        routerView.findViewById(R.id.llDeviceClick).setTag(device);
        routerView.findViewById(R.id.llDeviceClick).setOnClickListener(clickListenerDevice);

        View deviceTag1 = router1View.findViewById(R.id.llDeviceTag);
        View deviceTag2 = router2View.findViewById(R.id.llDeviceTag);

        // keep the tag rows of both routers aligned when only one of them has a tag
        if (firstRouter) {
            // For example, if the first device has no tag and the second has one, the first call
            // sets both tags GONE. The second call then turns tag1 INVISIBLE and tag2 VISIBLE. If
            // only the first has a tag, tag2 stays INVISIBLE after the first call, and the second
            // call leaves both unchanged.
            deviceTag1.setVisibility(device.getDevice().getTag() == null ? View.GONE : View.VISIBLE);
            deviceTag2.setVisibility(device.getDevice().getTag() == null ? View.GONE : View.INVISIBLE);
        } else if (device.getDevice().getTag() != null) {
            // Only a GONE tag1 is changed, to INVISIBLE, so it reserves the same height; a VISIBLE
            // tag1 keeps its state.
            deviceTag1.setVisibility(deviceTag1.getVisibility() == View.GONE ? View.INVISIBLE : deviceTag1.getVisibility());
            deviceTag2.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Sets up placeholders while a row is loading. Tags and colour selectors are removed, and
     * titles are made INVISIBLE so they still take up height. Both slots show skeleton shimmer
     * over the image, add-to-plan and brand areas.
     */
    protected void showDevicesRowSkeletons(View v) {
        v.findViewById(R.id.viewRouter1).findViewById(R.id.llDeviceTag).setVisibility(View.GONE);
        v.findViewById(R.id.viewRouter2).findViewById(R.id.llDeviceTag).setVisibility(View.GONE);
        v.findViewById(R.id.viewRouter1).findViewById(R.id.ivColorSelector).setVisibility(View.GONE);
        v.findViewById(R.id.viewRouter1).findViewById(R.id.ivColorSelectorTick).setVisibility(View.GONE);
        v.findViewById(R.id.viewRouter2).findViewById(R.id.ivColorSelector).setVisibility(View.GONE);
        v.findViewById(R.id.viewRouter2).findViewById(R.id.ivColorSelectorTick).setVisibility(View.GONE);

        v.findViewById(R.id.viewRouter1).findViewById(R.id.txtTitle).setVisibility(View.INVISIBLE);
        v.findViewById(R.id.viewRouter2).findViewById(R.id.txtTitle).setVisibility(View.INVISIBLE);

        ((SkeletonLayout) v.findViewById(R.id.viewRouter1).findViewById(R.id.skeletonIvDevice)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.viewRouter2).findViewById(R.id.skeletonIvDevice)).showSkeleton();

        ((SkeletonLayout) v.findViewById(R.id.viewRouter1).findViewById(R.id.skeletonLlAddToPlan)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.viewRouter2).findViewById(R.id.skeletonLlAddToPlan)).showSkeleton();

        ((SkeletonLayout) v.findViewById(R.id.viewRouter1).findViewById(R.id.skeletonTxtBrand)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.viewRouter2).findViewById(R.id.skeletonTxtBrand)).showSkeleton();
    }

    protected void showDevicePrice(HBBDevice device, View lView) {

        View txtFree = lView.findViewById(R.id.txtFree);
        // An amount of zero or below shows the free label; a positive amount shows the contract
        // difference row instead. For example, 12.5 hides txtFree and shows
        // llContractPriceDifference. getRouterDiAmount must not be null.
        txtFree.setVisibility(device.getRouterDiAmount().doubleValue() <= 0 ? View.VISIBLE : View.GONE);

        // The plain price difference is always hidden on these cards.
        lView.findViewById(R.id.txtPriceDifference).setVisibility(View.GONE);

        lView.findViewById(R.id.llContractPriceDifference).setVisibility(device.getRouterDiAmount().doubleValue() > 0 ? View.VISIBLE : View.GONE);
        ((TextView) lView.findViewById(R.id.txtContractPriceDifference)).setText(Environment.formatBigDecimal(device.getRouterDiAmount(), 3).toPlainString());
    }

    protected void haltOrder() {
        // Shared order state is cleared before finishing, and the HALT=1 flag makes each parent
        // screen finish in turn through onActivityResult.
        EoaHbbDataHandler.getInstance().reset();
        Intent i = new Intent();
        i.putExtra("HALT", 1);
        finishWithIntent(i);
    }

    protected void openCart(boolean canGoBack) {
        // The cart gets the session id and Ekyc2Data from the shared handler and a new empty
        // DeviceOrder. Its result returns through onActivityResult with request code 2127, where a
        // HALT flag is handled as in any other result.
        Intent i = new Intent(this, ActivityEoaCart.class);
        if (canGoBack)
            i.putExtra("CAN_GO_BACK", true);
        i.putExtra("SESSIONID", EoaHbbDataHandler.getInstance().getSessionId());
        i.putExtra("Ekyc2Data", EoaHbbDataHandler.getInstance().getEkyc2data());

        i.putExtra("DeviceOrder", new DeviceOrder());

        startActivityForResult(i, 2127);
    }

    /**
     * Builds one event from the whole order in EoaHbbDataHandler: plan, shared SIMs, router and
     * device, each added to the total. Nothing is tracked when getSimOrder is null, because the
     * router and device checks are also inside that block.
     */
    protected void ecomSegmentProductAdded() {
        Properties productProperties = new Properties();
        productProperties.putValue("session_id", EoaHbbDataHandler.getInstance().getEkyc2data().getSessionID());
        productProperties.putValue("adid", VivaAppClass.adid);
        List<Properties.Product> productsList = new ArrayList<Properties.Product>();
        BigDecimal totalValue = BigDecimal.ZERO;

        if (EoaHbbDataHandler.getInstance().getSimOrder() != null) {
            if (EoaHbbDataHandler.getInstance().getSimOrder().getPlan() != null) {
                Ekyc2Plan ekyc2Plan = EoaHbbDataHandler.getInstance().getSimOrder().getPlan();
                totalValue = totalValue.add(ekyc2Plan.getPrice());

                Properties.Product product = getEcomSegmentPlanProduct(ekyc2Plan.getPosition(),
                        EoaHbbDataHandler.getInstance().getSimOrder().getSimCardType() == null ? null
                                : EoaHbbDataHandler.getInstance().getSimOrder().getSimCardType().getEcomSegmentSimTypeCode(),
                        ekyc2Plan);
                if (product != null) {
                    productsList.add(product);
                }

                // Shared SIMs are counted only when a plan exists and the selected count is above
                // zero. For example, a price of 2 with a count of 3 adds 6 to the total.
                if (EoaHbbDataHandler.getInstance().getEoaHbbData() != null && EoaHbbDataHandler.getInstance().getSelectedSharedSimCount() > 0) {
                    int sharedSimCount = EoaHbbDataHandler.getInstance().getSelectedSharedSimCount();
                    BigDecimal sharedSimPrice = EoaHbbDataHandler.getInstance().getEoaHbbData().getSharedSimPrice();

                    totalValue = totalValue.add(sharedSimPrice.multiply(BigDecimal.valueOf(sharedSimCount)));

                    Properties.Product sharedSimProduct = getEcomSegmentSharedSimProduct(ekyc2Plan, sharedSimCount, sharedSimPrice);
                    if (sharedSimProduct != null) {
                        productsList.add(sharedSimProduct);
                    }
                }
            }

            // Router and device are checked separately, so an order with both adds two products
            // and both amounts to the total.
            if (EoaHbbDataHandler.getInstance().getSelectedRouter() != null) {
                HBBDevice selectedRouter = EoaHbbDataHandler.getInstance().getSelectedRouter();
                totalValue = totalValue.add(selectedRouter.getRouterDiAmount());
                Properties.Product product = getEcomSegmentHbbDeviceProduct(selectedRouter);
                if (product != null) {
                    productsList.add(product);
                }
            }

            if (EoaHbbDataHandler.getInstance().getSelectedDevice() != null) {
                HBBDevice selectedDevice = EoaHbbDataHandler.getInstance().getSelectedDevice();
                totalValue = totalValue.add(selectedDevice.getRouterDiAmount());
                Properties.Product product = getEcomSegmentHbbDeviceProduct(selectedDevice);
                if (product != null) {
                    productsList.add(product);
                }
            }

            // Trailing zeros are stripped before formatting with scale argument 1. The value is
            // set even with no products, but it is sent only when the list below is not empty.
            productProperties.put("value", Environment.formatBigDecimal(totalValue.stripTrailingZeros(), 1).toPlainString());

            if (productsList.size() > 0) {
                // Any exception from building or sending the event is written to the trace log, so
                // an analytics failure does not interrupt the order flow.
                try {
                    productProperties.putProducts(productsList.toArray(new Properties.Product[0]));

                    if (Environment.LOGGING)
                        DataAccess.getInstance().writeTrace("Product Added\n" + productProperties.toJsonObject().toString());

                    Analytics.with(this).track("Product Added", productProperties);
                } catch (Exception e) {
                    DataAccess.getInstance().writeTrace(e);
                }
            }
        }
    }

    /**
     * Reports a single device, using the session id and cart ids from the launching Intent; the
     * cart ids are attached to the product itself. A null device builds no product, so nothing is
     * tracked and no value is set.
     */
    protected void ecomSegmentProductAdded(HBBDevice product) {
        Properties productProperties = new Properties();
        productProperties.putValue("session_id", this.sessionId);
        productProperties.putValue("adid", VivaAppClass.adid);
        List<Properties.Product> productsList = new ArrayList<Properties.Product>();
        BigDecimal totalValue = BigDecimal.ZERO;

        if (product != null) {
            totalValue = totalValue.add(product.getRouterDiAmount());
            productProperties.put("value", Environment.formatBigDecimal(totalValue.stripTrailingZeros(), 1).toPlainString());

            Properties.Product p = getEcomSegmentHbbDeviceProduct(product);
            if (p != null) {
                p.putValue("plan_cart_id", this.cartId);
                p.putValue("plan_eshop_cart_id", this.eshopCartId);
                productsList.add(p);
            }
        }

        // No event is sent when getEcomSegmentHbbDeviceProduct returns null.
        if (productsList.size() > 0) {
            try {
                productProperties.putProducts(productsList.toArray(new Properties.Product[0]));

                if (Environment.LOGGING)
                    DataAccess.getInstance().writeTrace("Product Added\n" + productProperties.toJsonObject().toString());

                Analytics.with(this).track("Product Added", productProperties);
            } catch (Exception e) {
                DataAccess.getInstance().writeTrace(e);
            }
        }
    }
}
