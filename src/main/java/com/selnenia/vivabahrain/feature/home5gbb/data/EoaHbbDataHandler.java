/*
 * Keeps one process-wide home and mobile broadband add-on order built on a SimOrder and its
 * Ekyc2Data: the fetched EoaHbbData (routers, devices, shared-SIM pricing) and the user's router,
 * device, shared-SIM count, contact number and cashback choices. The usual order is initialize
 * (the three-argument form for guest flows), then a routers fetch that caches EoaHbbData, then
 * device fetches that refill its device list, then the setters, then an add-to-cart call and
 * saveHbbOrder, which copies the choices onto the SimOrder. Every network method calls onProgress
 * on the caller's thread, runs one DataAccess call on a new thread, then posts to the main looper.
 * There it calls onEndProgress and passes a failed result to the api handler's onError, or the
 * data to the listener. Guest variants send sessionId in place of the trailing boolean flag.
 */
package com.selnenia.vivabahrain.feature.home5gbb.data;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.home5gbb.model.HBBDevice;
import com.selnenia.vivabahrain.feature.home5gbb.model.HBBOrder;

import java.math.BigDecimal;
import java.util.ArrayList;

public class EoaHbbDataHandler {
    /**
     * Created on the first getInstance call and kept afterwards; reset clears the order data
     * inside it but never drops the instance.
     */
    private static EoaHbbDataHandler instance = null;

    /**
     * Set only by the three-argument initialize and read by the guest calls and
     * hasValidGuestOrder; neither reset nor the two-argument initialize clears it, so it outlives
     * the order.
     */
    private String sessionId = null;
    /**
     * Replaced whole by the router fetches, while the device fetches change its device list in
     * place, so callers holding that list see the new contents.
     */
    private EoaHbbData eoaHbbData = null;
    private Ekyc2Data ekyc2data = null;
    private SimOrder simOrder = null;

    /**
     * Selections live only here until saveHbbOrder copies them into an HBBOrder; resetHbbOrder
     * nulls all of them.
     */
    private HBBDevice selectedFreeRouter = null;
    private HBBDevice selectedRouter = null;
    private int selectedSharedSimCount = 0;
    private HBBDevice selectedDevice = null;

    private String contactMobileNumber = null;
    /**
     * Zero means no cashback choice; setCashbackPromo with 1 and setSelectedDevice with a non-null
     * device each clear the other choice, so at most one of them is set through the setters.
     */
    private int cashbackPromo = 0;
    private String cashbackValue = null;

    public static EoaHbbDataHandler getInstance() {
        if (instance == null) {
            instance = new EoaHbbDataHandler();
        }

        return instance;
    }

    /**
     * Both callbacks run on the main thread, because every call site invokes them inside a
     * Runnable posted to the main looper.
     */
    public interface IEoaHbbDataListener<T> {
        void onSuccess(T data);
        void onError(DataResult dataResult);
    }

    /**
     * simOrder is assigned before resetHbbOrder so that the reset clears the HBBOrder of this new
     * order; any earlier sessionId stays in place.
     */
    public void initialize(@NonNull SimOrder order, @NonNull Ekyc2Data ekycData) {
        simOrder = order;
        ekyc2data = ekycData;
        resetHbbOrder();
    }

    /**
     * Same as the two-argument form but also records the session id that the guest endpoints and
     * hasValidGuestOrder need.
     */
    public void initialize(@NonNull String sessionID, @NonNull SimOrder order, @NonNull Ekyc2Data ekycData) {
        sessionId = sessionID;
        simOrder = order;
        ekyc2data = ekycData;
        resetHbbOrder();
    }

    /**
     * The cached device and router lists are cleared in place before the reference is dropped, so
     * lists handed earlier to listeners also become empty. Selections, cashback and sessionId are
     * not touched here.
     */
    public void reset() {
        if (simOrder != null) {
            simOrder.resetInformation();
        }

        if (eoaHbbData != null) {
            eoaHbbData.getDevices().clear();
            eoaHbbData.getRouters().clear();
        }

        simOrder = null;
        ekyc2data = null;
        eoaHbbData = null;
    }

    /**
     * A null simOrder returns at once with no progress or listener callback. The listener gets the
     * whole EoaHbbData through an unchecked cast to T, so T must be EoaHbbData or a supertype of
     * it.
     */
    public <T> void getEoaHbbPlanRouters(@NonNull IEkycApiHandler ekycApiHandler, @NonNull IEoaHbbDataListener<T> listener) {
        if (simOrder == null) {
            return;
        }

        // Cleaning the up to now Hbb information.
        resetHbbOrder();

        // Every later path calls onEndProgress on the main thread, so each onProgress here is
        // matched once the request finishes.
        ekycApiHandler.onProgress();

        // The plan codes are read on the worker thread, so they come from simOrder as it is when
        // the thread runs, not when the method was called.
        new Thread(() -> {
            String planId = simOrder.getPlan().getPlanPartCode();
            // The cast assumes the order's plan is a SimPostpaidPlan, since only that type
            // provides the contract part code.
            String contractId = ((SimPostpaidPlan) simOrder.getPlan()).getContractPartCode();
            DataResult dataResult = DataAccess.getInstance().getEoa5gHomeBBPlanRoutersNative(planId, contractId, true);

            // Posting to the main looper keeps the eoaHbbData write and the UI callbacks on one
            // thread.
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> {
                ekycApiHandler.onEndProgress();

                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaHbbDataHandler.class, "getEoaHbbPlanRouters");
                } else {
                    // Save the response data.
                    eoaHbbData = (EoaHbbData) dataResult.getData();
                    // Return to the caller of this method the response data to display on UI.
                    listener.onSuccess((T) dataResult.getData());
                }
            });
        }).start();
    }

    /**
     * Unlike the router fetch, this keeps current selections and merges into the cached
     * EoaHbbData, so it relies on a routers fetch having stored eoaHbbData first.
     */
    public void getEoaHbbPlanDevices(@NonNull IEkycApiHandler ekycApiHandler, @NonNull IEoaHbbDataListener<ArrayList<HBBDevice>> listener) {
        if (simOrder == null) {
            return;
        }

        ekycApiHandler.onProgress();

        new Thread(() -> {
            String planId = simOrder.getPlan().getPlanPartCode();
            String contractId = ((SimPostpaidPlan) simOrder.getPlan()).getContractPartCode();
            DataResult dataResult = DataAccess.getInstance().getEoa5gHomeBBPlanDevicesNative(planId, contractId, true);

            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> {
                ekycApiHandler.onEndProgress();

                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaHbbDataHandler.class, "getEoaHbbPlanDevices");
                } else {
                    // Save the response data.
                    eoaHbbData.getDevices().clear();
                    // Clear then addAll swaps the contents but keeps the same list object, so
                    // references already handed out stay valid; the listener also receives that
                    // cached list, not a copy.
                    eoaHbbData.getDevices().addAll(((EoaHbbData) dataResult.getData()).getDevices());
                    // Return to the caller of this method the response data to display on UI.
                    listener.onSuccess(eoaHbbData.getDevices());
                }
            });
        }).start();
    }

    /**
     * Takes the plan and contract codes directly, needs no simOrder, and leaves the cache alone;
     * the listener gets the devices of the fresh response only.
     */
    public void getEoaHbbPlanDevices(@NonNull String planId, @NonNull String contractId,
                                     @NonNull IEkycApiHandler ekycApiHandler, @NonNull IEoaHbbDataListener<ArrayList<HBBDevice>> listener) {
        ekycApiHandler.onProgress();

        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getEoa5gHomeBBPlanDevicesNative(planId, contractId, true);

            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> {
                ekycApiHandler.onEndProgress();

                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaHbbDataHandler.class, "getEoaHbbPlanDevices");
                } else {
                    // Return to the caller of this method the response data to display on UI.
                    listener.onSuccess(((EoaHbbData) dataResult.getData()).getDevices());
                }
            });
        }).start();
    }

    /**
     * Guest form of the router fetch using sessionId; unlike the logged-in version it does not
     * call resetHbbOrder, so earlier selections remain.
     */
    public <T> void getEoaGuestHbbPlanRouters(@NonNull IEkycApiHandler ekycApiHandler, @NonNull IEoaHbbDataListener<T> listener) {
        if (simOrder == null) {
            return;
        }

        ekycApiHandler.onProgress();

        new Thread(() -> {
            // Same plan and contract lookup as the logged-in flow; only the DataAccess overload
            // differs.
            String planId = simOrder.getPlan().getPlanPartCode();
            String contractId = ((SimPostpaidPlan) simOrder.getPlan()).getContractPartCode();
            DataResult dataResult = DataAccess.getInstance().getEoa5gHomeBBPlanRoutersNative(sessionId, planId, contractId);

            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> {
                ekycApiHandler.onEndProgress();

                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaHbbDataHandler.class, "getEoaGuestHbbPlanRouters");
                } else {
                    // Save the response data.
                    eoaHbbData = (EoaHbbData) dataResult.getData();
                    // Return to the caller of this method the response data to display on UI.
                    listener.onSuccess((T) dataResult.getData());
                }
            });
        }).start();
    }

    /**
     * Guest device fetch; like the logged-in form it replaces the cached device list in place and
     * so expects the guest routers fetch to have run.
     */
    public void getEoaGuestHbbPlanDevices(@NonNull IEkycApiHandler ekycApiHandler, @NonNull IEoaHbbDataListener<ArrayList<HBBDevice>> listener) {
        if (simOrder == null) {
            return;
        }

        ekycApiHandler.onProgress();

        new Thread(() -> {
            String planId = simOrder.getPlan().getPlanPartCode();
            String contractId = ((SimPostpaidPlan) simOrder.getPlan()).getContractPartCode();
            DataResult dataResult = DataAccess.getInstance().getEoa5gHomeBBPlanDevicesNative(sessionId, planId, contractId);

            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> {
                ekycApiHandler.onEndProgress();

                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaHbbDataHandler.class, "getEoaGuestHbbPlanDevices");
                } else {
                    // Save the response data.
                    eoaHbbData.getDevices().clear();
                    eoaHbbData.getDevices().addAll(((EoaHbbData) dataResult.getData()).getDevices());
                    // Return to the caller of this method the response data to display on UI.
                    listener.onSuccess(eoaHbbData.getDevices());
                }
            });
        }).start();
    }

    /**
     * Sends the current selections to the cart. selectedRouter must already be set because its
     * product id is read without a null check, while the device is optional and goes as null when
     * none is chosen. override and a true flag are forwarded unchanged.
     */
    public void addEoaHbbToCart(boolean override, @NonNull IEkycApiHandler ekycApiHandler, @NonNull IEoaHbbDataListener<Void> listener) {
        if (simOrder == null) {
            return;
        }

        ekycApiHandler.onProgress();

        new Thread(() -> {
            String contractId = ((SimPostpaidPlan) simOrder.getPlan()).getContractPartCode();
            String planId = simOrder.getPlan().getPlanPartCode();
            String routerId = selectedRouter.getDevice().getProductId();
            // cashbackPromo and the selected number are read when the thread runs, so changes made
            // after this call but before the thread starts are included.
            DataResult dataResult = DataAccess.getInstance().addEoa5gHomeBBToCartNative(
                    contractId, cashbackPromo, selectedDevice == null ? null : selectedDevice.getDevice().getProductId(),
                    planId, routerId, simOrder.getSelectedNumber(),
                    selectedSharedSimCount, override, true);

            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> {
                ekycApiHandler.onEndProgress();

                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaHbbDataHandler.class, "addEoaHbbToCart");
                } else {
                    // A success carries no data, which is why the listener type is Void and null
                    // is passed.
                    listener.onSuccess(null);
                }
            });
        }).start();
    }

    /**
     * Guest counterpart: passes sessionId first and has no override or trailing flag, otherwise
     * sending the same router, optional device, cashback and shared-SIM count.
     */
    public void addEoaGuestHbbToCart(@NonNull IEkycApiHandler ekycApiHandler, @NonNull IEoaHbbDataListener<Void> listener) {
        if (simOrder == null) {
            return;
        }

        ekycApiHandler.onProgress();

        new Thread(() -> {
            String contractId = ((SimPostpaidPlan) simOrder.getPlan()).getContractPartCode();
            String planId = simOrder.getPlan().getPlanPartCode();
            String routerId = selectedRouter.getDevice().getProductId();
            DataResult dataResult = DataAccess.getInstance().addEoa5gHomeBBToCartNative(
                    sessionId, contractId, cashbackPromo, selectedDevice == null ? null : selectedDevice.getDevice().getProductId(),
                    planId, routerId, simOrder.getSelectedNumber(), selectedSharedSimCount);

            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> {
                ekycApiHandler.onEndProgress();

                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaHbbDataHandler.class, "addEoaGuestHbbToCart");
                } else {
                    listener.onSuccess(null);
                }
            });
        }).start();
    }

    /**
     * Sends the contact number for the given guest session only; it does not store it in
     * contactMobileNumber, so saveHbbOrder uses whatever setContactMobileNumber last set.
     */
    public void addEoaGuestHbbContactNumber(@NonNull String guestSessionId, @NonNull String contactNumber, @NonNull IEkycApiHandler ekycApiHandler, @NonNull IEoaHbbDataListener<Void> listener) {
        ekycApiHandler.onProgress();

        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().addEoa5gHomeBBContactNumberNative(guestSessionId, contactNumber);

            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> {
                ekycApiHandler.onEndProgress();

                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaHbbDataHandler.class, "addEoaGuestHbbContactNumber");
                } else {
                    listener.onSuccess(null);
                }
            });
        }).start();
    }

    /**
     * Uses the given cart id and changes no local selection or cart state kept here.
     */
    public void removeEoaGuestHbbDeviceFromCart(@NonNull String cartId, @NonNull IEkycApiHandler ekycApiHandler, @NonNull IEoaHbbDataListener<Void> listener) {
        // Shows progress before starting the worker thread, like the other cart calls.
        ekycApiHandler.onProgress();

        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().removeEoa5gHomeBBDeviceFromCartNative(cartId, true);

            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> {
                ekycApiHandler.onEndProgress();

                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaHbbDataHandler.class, "removeEoaGuestHbbDeviceFromCart");
                } else {
                    listener.onSuccess(null);
                }
            });
        }).start();
    }

    /**
     * Adds a device by product id to the cart given, leaving selectedDevice and the cached data as
     * they are.
     */
    public void addEoaHbbDeviceToCart(@NonNull String cartId, @NonNull String deviceProductId, @NonNull IEkycApiHandler ekycApiHandler, @NonNull IEoaHbbDataListener<Void> listener) {
        ekycApiHandler.onProgress();

        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().addEoa5gHomeBBDeviceToCartNative(cartId, deviceProductId, true);

            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> {
                ekycApiHandler.onEndProgress();

                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaHbbDataHandler.class, "addEoaGuestHbbDeviceToCart");
                } else {
                    listener.onSuccess(null);
                }
            });
        }).start();
    }

    /**
     * Applies cashback to the cart by id only; the local cashbackPromo and cashbackValue stay as
     * set through setCashbackPromo.
     */
    public void addEoaHbbCashbackToCart(@NonNull String cartId, @NonNull IEkycApiHandler ekycApiHandler, @NonNull IEoaHbbDataListener<Void> listener) {
        ekycApiHandler.onProgress();

        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().addEoa5gHomeBBCashbackToCartNative(cartId, true);

            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> {
                ekycApiHandler.onEndProgress();

                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaHbbDataHandler.class, "addEoaHbbCashbackToCart");
                } else {
                    listener.onSuccess(null);
                }
            });
        }).start();
    }

    /**
     * 4G mobile broadband version of the router fetch: it clears earlier selections first and
     * caches the response in the same eoaHbbData field the home flow uses.
     */
    public <T> void getEoaMbbPlanRouters(@NonNull IEkycApiHandler ekycApiHandler, @NonNull IEoaHbbDataListener<T> listener) {
        if (simOrder == null) {
            return;
        }

        // Cleaning the up to now Hbb information.
        resetHbbOrder();

        ekycApiHandler.onProgress();

        new Thread(() -> {
            String planId = simOrder.getPlan().getPlanPartCode();
            String contractId = ((SimPostpaidPlan) simOrder.getPlan()).getContractPartCode();
            DataResult dataResult = DataAccess.getInstance().getEoa4gMBBPlanRoutersNative(planId, contractId, true);

            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> {
                ekycApiHandler.onEndProgress();

                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaHbbDataHandler.class, "getEoaMbbPlanRouters");
                } else {
                    // Save the response data.
                    eoaHbbData = (EoaHbbData) dataResult.getData();
                    // Return to the caller of this method the response data to display on UI.
                    listener.onSuccess((T) dataResult.getData());
                }
            });
        }).start();
    }

    /**
     * Guest 4G router fetch by sessionId; like the guest home fetch it keeps current selections.
     */
    public <T> void getEoaGuestMbbPlanRouters(@NonNull IEkycApiHandler ekycApiHandler, @NonNull IEoaHbbDataListener<T> listener) {
        if (simOrder == null) {
            return;
        }

        ekycApiHandler.onProgress();

        new Thread(() -> {
            String planId = simOrder.getPlan().getPlanPartCode();
            String contractId = ((SimPostpaidPlan) simOrder.getPlan()).getContractPartCode();
            DataResult dataResult = DataAccess.getInstance().getEoa4gMBBPlanRoutersNative(sessionId, planId, contractId);

            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> {
                ekycApiHandler.onEndProgress();

                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaHbbDataHandler.class, "getEoaGuestMbbPlanRouters");
                } else {
                    // Save the response data.
                    eoaHbbData = (EoaHbbData) dataResult.getData();
                    // Return to the caller of this method the response data to display on UI.
                    listener.onSuccess((T) dataResult.getData());
                }
            });
        }).start();
    }

    /**
     * In the 4G flow the router is optional and goes as null when unselected, and no device or
     * cashback is sent.
     */
    public void addEoaMbbToCart(boolean override, @NonNull IEkycApiHandler ekycApiHandler, @NonNull IEoaHbbDataListener<Void> listener) {
        if (simOrder == null) {
            return;
        }

        ekycApiHandler.onProgress();

        new Thread(() -> {
            String contractId = ((SimPostpaidPlan) simOrder.getPlan()).getContractPartCode();
            String planId = simOrder.getPlan().getPlanPartCode();
            DataResult dataResult = DataAccess.getInstance().addEoa4gMBBToCartNative(
                    contractId, planId, selectedRouter == null ? null : selectedRouter.getDevice().getProductId(),
                    simOrder.getSelectedNumber(), selectedSharedSimCount,
                    override, true);

            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> {
                ekycApiHandler.onEndProgress();

                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaHbbDataHandler.class, "addEoaMbbToCart");
                } else {
                    listener.onSuccess(null);
                }
            });
        }).start();
    }

    /**
     * Guest 4G cart call: sessionId replaces the override and trailing flag of the logged-in form.
     */
    public void addEoaGuestMbbToCart(@NonNull IEkycApiHandler ekycApiHandler, @NonNull IEoaHbbDataListener<Void> listener) {
        if (simOrder == null) {
            return;
        }

        ekycApiHandler.onProgress();

        new Thread(() -> {
            String contractId = ((SimPostpaidPlan) simOrder.getPlan()).getContractPartCode();
            String planId = simOrder.getPlan().getPlanPartCode();

            DataResult dataResult = DataAccess.getInstance().addEoa4gMBBToCartNative(
                    sessionId, contractId, planId, selectedRouter == null ? null : selectedRouter.getDevice().getProductId(),
                    simOrder.getSelectedNumber(), selectedSharedSimCount);

            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> {
                ekycApiHandler.onEndProgress();

                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaHbbDataHandler.class, "addEoaGuestMbbToCart");
                } else {
                    listener.onSuccess(null);
                }
            });
        }).start();
    }

    /**
     * Builds a new HBBOrder from the current selections and sets it on simOrder, replacing any
     * earlier one. Needs both simOrder and a cached eoaHbbData, since both are dereferenced here.
     */
    public void saveHbbOrder() {
        HBBOrder hbbOrder = new HBBOrder();
        hbbOrder.setFreeRouter(selectedFreeRouter);
        hbbOrder.setRouter(selectedRouter);
        hbbOrder.setDevice(selectedDevice);
        hbbOrder.setContactMobileNumber(contactMobileNumber);
        hbbOrder.setSharedSimCount(selectedSharedSimCount);

        hbbOrder.setFreeSharedSimsCount(eoaHbbData.getCountFreeSharedSims());
        // Only SIMs above the free allowance are charged. With 3 selected, 1 free and a unit price
        // of 2.500, this gives 2.500 × 2 = 5.000; with 1 selected and 2 free, max(0, -1) gives 0,
        // so the price is zero rather than negative.
        hbbOrder.setSharedSimsPrice(eoaHbbData.getSharedSimPrice()
                .multiply(BigDecimal.valueOf(Math.max(0, selectedSharedSimCount - eoaHbbData.getCountFreeSharedSims()))));

        hbbOrder.setCashbackPromo(cashbackPromo);
        hbbOrder.setCashbackAmount(cashbackValue);

        simOrder.setHbbOrder(hbbOrder);
    }

    /**
     * Called by both initialize forms and the logged-in router fetches; it clears the local
     * selections and any HBBOrder saved on simOrder.
     */
    private void resetHbbOrder() {
        // Clearing up Hbb selected data from previous Orders.
        selectedDevice = null;
        selectedRouter = null;
        selectedFreeRouter = null;
        selectedSharedSimCount = 0;
        contactMobileNumber = null;
        cashbackPromo = 0;
        cashbackValue = null;

        // reset is called on the old HBBOrder before it is unlinked, so anyone still holding it
        // sees the cleared values.
        if (simOrder != null && simOrder.getHbbOrder() != null) {
            simOrder.getHbbOrder().reset();
            simOrder.setHbbOrder(null);
        }
    }

    public SimOrder getSimOrder() {
        return simOrder;
    }

    /**
     * A non-null device clears the cashback choice; passing null leaves the cashback choice as it
     * is.
     */
    public void setSelectedDevice(HBBDevice selectedDevice) {
        if (selectedDevice != null) {
            this.cashbackPromo = 0;
            this.cashbackValue = null;
        }

        this.selectedDevice = selectedDevice;
    }

    public void setSelectedRouter(HBBDevice selectedRouter) {
        this.selectedRouter = selectedRouter;
    }

    public void setSelectedFreeRouter(HBBDevice selectedRouter) {
        this.selectedFreeRouter = selectedRouter;
    }

    public void setSelectedSharedSimCount(int selectedSharedSimCount) {
        this.selectedSharedSimCount = selectedSharedSimCount;
    }

    public HBBDevice getSelectedDevice() {
        return selectedDevice;
    }

    public HBBDevice getSelectedRouter() {
        return selectedRouter;
    }

    public HBBDevice getSelectedFreeRouter() {
        return selectedFreeRouter;
    }

    public int getSelectedSharedSimCount() {
        return selectedSharedSimCount;
    }

    public String getContactMobileNumber() {
        return contactMobileNumber;
    }

    public void setContactMobileNumber(String contactMobileNumber) {
        this.contactMobileNumber = contactMobileNumber;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Ekyc2Data getEkyc2data() {
        return ekyc2data;
    }

    public EoaHbbData getEoaHbbData() {
        return eoaHbbData;
    }

    public int getCashbackPromo() {
        return cashbackPromo;
    }

    /**
     * A promo of 1 clears the selected device; any other value keeps it. The value string is kept
     * as given and passed on by saveHbbOrder as the cashback amount.
     */
    public void setCashbackPromo(int cashbackPromo, String cashbackValue) {
        if (cashbackPromo == 1) {
            selectedDevice = null;
        }

        this.cashbackPromo = cashbackPromo;
        this.cashbackValue = cashbackValue;
    }

    /**
     * True only when the three-argument initialize has run and reset has not cleared the order and
     * eKYC data since.
     */
    public boolean hasValidGuestOrder() {
        return (simOrder != null && ekyc2data != null && sessionId != null);
    }
}
