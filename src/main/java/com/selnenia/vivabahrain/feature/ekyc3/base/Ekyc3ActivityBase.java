/*
 * Base for the device-order screens. It carries a DeviceOrder through the intent and saved state
 * and stamps it with the session id. It sets up the toolbar and step progress, and on resume it
 * closes the order once a time limit has passed. Its other methods build Segment analytics
 * Properties for shop events, each wrapping Product maps made from a Device, cart equipment, a
 * cart plan or an addon. Each product builder logs any exception and returns null, and the
 * Properties builders skip null products, so a bad item gives a shorter product list instead of a
 * crash.
 */
package com.selnenia.vivabahrain.feature.ekyc3.base;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.VivaAppClass;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider.Ekyc3CartEquipment;
import com.selnenia.vivabahrain.data.providers.ParseProvider.Ekyc3CartPlan;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class Ekyc3ActivityBase extends Ekyc2ActivityBase {

    /**
     * Order passed between screens: taken from the intent or created empty in onCreate, replaced
     * from saved state on restore, and written back under the same "DeviceOrder" key.
     */
    protected DeviceOrder deviceOrder;

    /**
     * Project lifecycle hook, not the framework onCreate(Bundle). The order must exist before
     * setSessionId is called, and onPostCreate runs last so subclasses see the order, toolbar and
     * progress views already in place.
     */
    @Override
    protected void onCreate() {
        if (getIntent() != null && getIntent().hasExtra("DeviceOrder"))
            deviceOrder = getIntent().getParcelableExtra("DeviceOrder");
        else
            deviceOrder = new DeviceOrder();

        sessionID = getIntent().getStringExtra("SESSIONID");
        deviceOrder.setSessionId(sessionID);

        ekyc2Data = getIntent().getParcelableExtra("Ekyc2Data");
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(getEkyc2ToolbarTitle(), true);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        viewProgressGuest = this.findViewById(R.id.viewProgressGuest);
        viewProgressLoggedIn = this.findViewById(R.id.viewProgressLoggedIn);
        clStepProgress = this.findViewById(R.id.clStepProgress);
        // Runs after the three progress views are looked up.
        updateProgress();

        onPostCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Order session expires after 15 minutes
        long duration = new Date().getTime() - startDate;
        // The limit is 1000 * 60 * 15 = 900000 ms, measured from startDate; dismissing the dialog
        // with OK hands off to handleTimeout.
        if (duration > 1000 * 60 * 15) {
            displaySTCDialog(getString(R.string.ekyc3_cart), getString(R.string.ekyc3_order_timeout), R.string.generic_ok,
                    () -> handleTimeout());
        }
    }

    @Override
    protected void onSaveState(@NonNull Bundle outState) {
        super.onSaveState(outState);
        // Saved under the same key that onCreate reads from the intent.
        outState.putParcelable("DeviceOrder", deviceOrder);
    }

    @Override
    protected void onRestoreState(@NonNull Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        deviceOrder = savedInstanceState.getParcelable("DeviceOrder");
    }


    @Override
    protected void resetEkycSessionOrder() {
        // The reset call runs on a new background thread without waiting for its result, so the
        // screen is not blocked; false is passed as the second argument.
        new Thread(() -> {
            DataAccess.getInstance().resetEkyc3DeviceOrderSession(sessionID, false);
        }).start();
    }

    @Override
    protected DataResult getPaymentStatus(HashMap<String, String> params) {
        // The params argument is not used. The status is looked up by session id and the order's
        // transaction id.
        return DataAccess.getInstance().getOrderPaymentStatusNative(sessionID, deviceOrder.getTransactionID(), true);
    }

    /**
     * Wraps a single device product. If building it fails, the product list sent is empty and the
     * session, currency and adid values are still set.
     */
    protected Properties getEcomSegmentDevice(String listType, String headerTitle, String contract, double price, String paymentTerm, Device device) {
        Properties properties = new Properties();
        properties.putValue("session_id", sessionID);
        properties.putValue("currency", "BHD");
        properties.putValue("adid", VivaAppClass.adid);

        ArrayList<Properties.Product> products = new ArrayList<>();

        // Passes an empty plan type and the device's own list position.
        Properties.Product product1 = getEcomSegmentDeviceProduct(listType, device.getPosition(), headerTitle, contract, paymentTerm, price, "", device);
        if (product1 != null)
            products.add(product1);

        try {
            properties.putProducts(products.toArray(new Properties.Product[]{}));
        } catch (Exception ex) {
            DataAccess.getInstance().writeTrace(ex);
        }

        return properties;
    }

    /**
     * A null plan means a full-price device purchase with no plan type; otherwise the device is
     * sent as an installment item, followed by the plan as a second product.
     */
    protected Properties getEcomSegmentDeviceRemove(Ekyc3CartEquipment equipment, Ekyc3CartPlan plan) {
        Properties properties = new Properties();
        properties.putValue("session_id", sessionID);
        properties.putValue("currency", "BHD");
        properties.putValue("adid", VivaAppClass.adid);

        ArrayList<Properties.Product> products = new ArrayList<>();

        Properties.Product product1 = getEcomSegmentDeviceProduct(equipment, plan == null,
                plan == null ? -1 : plan.isExisting);

        Properties.Product product2 = plan != null ? getEcomSegmentPlanProduct(plan) : null;

        if (product1 != null) {
            products.add(product1);
        }

        if (product2 != null) {
            products.add(product2);
        }

        try {
            properties.putProducts(products.toArray(new Properties.Product[]{}));
        } catch (Exception ex) {
            DataAccess.getInstance().writeTrace(ex);
        }

        return properties;
    }

    /**
     * The product starts from an empty Product and has its default id, sku and price keys removed,
     * so only the keys set here are sent. Price is added back later as a double.
     */
    protected Properties.Product getEcomSegmentDeviceProduct(String listType, int position, String headerTitle, String contract, String paymentTerm, double price, String planType, Device device) {
        try {
            Properties.Product videoProduct = new Properties.Product("", "", 0);
            videoProduct.remove("id");
            videoProduct.remove("sku");
            videoProduct.remove("price");
            videoProduct.putValue("plan_type", planType);
            videoProduct.putValue("list_id", device.getMetaDataCategoryId());
            videoProduct.putValue("category", device.getMetaDataCategoryName());
            // Position is sent 1-based: 0 becomes 1. A value of -1 leaves the key out.
            if (position != -1)
                videoProduct.putValue("position", position + 1);
            if (device.getManufacturer() != null)
                videoProduct.putValue("brand", device.getManufacturer());
            videoProduct.putValue("product_id", device.getProductId());
            videoProduct.putValue("product_type", "Device");
            videoProduct.putValue("product_name", device.getName());
            videoProduct.putValue("variant", headerTitle);
            videoProduct.putValue("contract", contract);
            videoProduct.putValue("payment_term", paymentTerm);
            videoProduct.putValue("price", price);
            videoProduct.putValue("quantity", 1);
            videoProduct.putValue("currency", "BHD");
            return videoProduct;
        } catch (Exception ex) {
            DataAccess.getInstance().writeTrace(ex);
            return null;
        }
    }

    /**
     * isExistingPlan maps -1 to an empty plan type, 1 to "existing" and any other value to "new
     * plan". Position is always 1.
     */
    protected Properties.Product getEcomSegmentDeviceProduct(Ekyc3CartEquipment equipment, boolean isFullPayment, int isExistingPlan) {
        try {
            Properties.Product videoProduct = new Properties.Product("", "", 0);
            videoProduct.remove("id");
            videoProduct.remove("sku");
            videoProduct.remove("price");
            videoProduct.putValue("list_id", equipment.metaDataListId);
            videoProduct.putValue("category", equipment.metaDataCategoryName);
            videoProduct.putValue("eshop_cart_id", equipment.eshopCartId);
            videoProduct.putValue("cart_id", equipment.cartId);
            videoProduct.putValue("position", 1);
            videoProduct.putValue("plan_type", isExistingPlan == -1 ? "" :
                    isExistingPlan == 1 ? "existing" : "new plan");
            if (equipment.ocManufacturer != null)
                videoProduct.putValue("brand", equipment.ocManufacturer);
            videoProduct.putValue("product_id", equipment.productId);
            videoProduct.putValue("product_type", "Device");
            videoProduct.putValue("product_name", equipment.ocProductName);
            // Storage and colour are joined with " - " only when both are present: "128GB" and
            // "Black" give "128GB - Black", colour alone gives "Black", and neither gives "".
            videoProduct.putValue("variant", (equipment.selectedStorageName != null ? equipment.selectedStorageName : "")
                    + (equipment.selectedColorName != null ? (equipment.selectedStorageName != null ? " - " : "") + equipment.selectedColorName : ""));
            // Full payment sends contract "full" and the upfront amount. Installments send the
            // contract duration and the monthly amount. A null amount throws, and the catch
            // returns null.
            videoProduct.putValue("contract", isFullPayment ? "full" : equipment.contractDuration);
            videoProduct.putValue("payment_term", isFullPayment ? "full price" : "installment");
            videoProduct.putValue("price", (isFullPayment ? equipment.upfrontAmount : equipment.mrcAmount).doubleValue());
            videoProduct.putValue("quantity", 1);
            videoProduct.putValue("currency", "BHD");
            return videoProduct;
        } catch (Exception ex) {
            DataAccess.getInstance().writeTrace(ex);
            return null;
        }
    }

    /**
     * Describes a cart plan as an installment product priced at its monthly amount.
     */
    protected Properties.Product getEcomSegmentPlanProduct(Ekyc3CartPlan plan) {
        try {
            Properties.Product videoProduct = new Properties.Product("", "", 0);
            videoProduct.remove("id");
            videoProduct.remove("sku");
            videoProduct.remove("price");
            videoProduct.putValue("eshop_cart_id", plan.eshopCartId);
            videoProduct.putValue("cart_id", plan.cartId);
            videoProduct.putValue("list_id", plan.metaDataListId);
            videoProduct.putValue("category", plan.metaDataCategoryName);
            videoProduct.putValue("brand", "stc");
            videoProduct.putValue("product_id", plan.productId);
            // Null service type gives "plan"; "postpaid" in any letter case gives "Postpaid Plan";
            // any other value gives "Prepaid Plan".
            videoProduct.putValue("product_type", plan.serviceType == null ? "plan" : (plan.serviceType.equalsIgnoreCase("postpaid") ? "Postpaid Plan" : "Prepaid Plan"));
            videoProduct.putValue("product_name", plan.planName);
            videoProduct.putValue("variant", "");
            // Contract is sent as an int: a null or empty duration gives 0, and otherwise it is
            // parsed with 0 passed as the fallback.
            videoProduct.putValue("contract", plan.planContractDuration != null && !plan.planContractDuration.isEmpty() ? Environment.tryParseInt(plan.planContractDuration, 0) : 0);
            videoProduct.putValue("payment_term", "installment");
            videoProduct.putValue("price", plan.planMrc.doubleValue());
            videoProduct.putValue("quantity", 1);
            videoProduct.putValue("currency", "BHD");
            if (plan.simType != null) {
                // The check for "esim" is case-sensitive; any other non-null SIM type is reported
                // as "Physical SIM".
                videoProduct.putValue("sim_type", plan.simType.contains("esim") ? "eSIM" : "Physical SIM");
            }
            return videoProduct;
        } catch (Exception ex) {
            DataAccess.getInstance().writeTrace(ex);
            return null;
        }
    }

    /**
     * Addon products use fixed list and category values and the addon's part number as product id.
     * No plan type, variant or contract is set.
     */
    protected Properties.Product getEcomSegmentDeviceAddonProduct(Ekyc3CartEquipment equipment) {
        try {
            Properties.Product videoProduct = new Properties.Product("", "", 0);
            videoProduct.remove("id");
            videoProduct.remove("sku");
            videoProduct.remove("price");
            videoProduct.putValue("eshop_cart_id", equipment.eshopCartId);
            videoProduct.putValue("cart_id", equipment.cartId);
            videoProduct.putValue("list_id", "Addon");
            videoProduct.putValue("category", "Addon device");
            videoProduct.putValue("brand", "stc");
            videoProduct.putValue("product_id", equipment.specialAddonPartNumber);
            videoProduct.putValue("product_name", equipment.specialAddonName);
            videoProduct.putValue("price", equipment.specialAddonPrice.doubleValue());
            videoProduct.putValue("quantity", 1);
            videoProduct.putValue("currency", "BHD");
            return videoProduct;
        } catch (Exception ex) {
            DataAccess.getInstance().writeTrace(ex);
            return null;
        }
    }

    /**
     * Step total for this flow, which the base class uses for the step progress.
     */
    @Override
    protected int getStepsSize() {
        return 9;
    }

}
