/*
 * Caches shop state on the client and sends its server requests, through one shared instance that
 * is created on first use. Each request method shows progress on the calling thread and runs a
 * blocking DataAccess call on a new background thread. It then posts the result back through one
 * Handler, which ends progress, sends failures to the IEkycApiHandler and the listener, checks the
 * payload type and passes the payload on. Cart loading, address saving and promo calls also write
 * shared state here: addresses, delivery methods, contact details, the promo code and the cart
 * snapshot, which the getters later return. Payment submission reads the contact number and email
 * cached by those earlier calls, so the cart should be loaded first.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.data;

import android.os.Handler;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimTypeCard;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceColor;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.data.EoaHomepageData;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeliveryAddress;
import com.selnenia.vivabahrain.feature.eshoponapp.model.EoaUpgradeData;
import com.selnenia.vivabahrain.feature.eshoponapp.model.ExistingPlan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class EoaDataHandler {
    /**
     * Created by the first getInstance call; every caller that goes through getInstance shares the
     * same cart, address and promo state.
     */
    private static EoaDataHandler instance = null;

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the singleton. All posted result callbacks, and therefore all writes to the cached
     * fields below, run on that thread. The first getInstance call must come from a thread that
     * has a Looper, normally the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set only by loadEoaMainData; getEoaData returns a new empty EoaData while this is null.
     */
    private EoaData eoaData = null;
    /**
     * Set by the two homepage loads; while it is non-null it is the source of the pending cart
     * count, as getCartPendingItems shows.
     */
    private EoaHomepageData eoaHomepageData = null;

    /**
     * Contact details copied from the last cart response. contactNumber and contactEmail are sent
     * with the payment and BenefitPay confirmation requests, and saveEoaAddress may overwrite
     * contactEmail and alternativeNumber.
     */
    private String contactNumber = null;
    private String contactEmail = null;
    private String alternativeNumber = null;
    /**
     * Fallback count, used only when no homepage data is loaded; otherwise it mirrors the homepage
     * value.
     */
    private int cartPendingItems = 0;
    /**
     * Changed only through the two setCprUpdated overloads, not by updateCPR.
     */
    private boolean cprUpdated = false;

    /**
     * Kept here for the checkout screens; no request in this class reads it.
     */
    private String selectedPaymentMethod = null;

    /**
     * getEoaCart refills these lists in place and saveEoaAddress edits the address list. The
     * getters return these same list objects, so callers see later updates, and changes callers
     * make reach the cache.
     */
    private final ArrayList<DeliveryAddress> listOfAddresses = new ArrayList<>();
    private final ArrayList<SimDeliveryMethod> deliveryMethods = new ArrayList<>();

    /**
     * Holds one observer only; a later setListenerCartItems call replaces the earlier one, and
     * passing null stops notifications.
     */
    private ICartItemSizeChanged listenerCartItems = null;

    /**
     * Starts from the cart response, is set by applyApcCode and is reset to null and zero by
     * removeApc.
     */
    private String promoCode = null;
    private BigDecimal promoCodeDiscount = BigDecimal.ZERO;

    /**
     * Creates the shared instance lazily on first use. The Handler field is built during that
     * first call, so the thread that makes it decides where every later result is delivered.
     */
    public static EoaDataHandler getInstance() {
        if (instance == null) {
            instance = new EoaDataHandler();
        }

        return instance;
    }

    /**
     * Fetches the shop main payload and, when it parses as EoaData, caches it before passing it to
     * the listener. Failures and wrong payload types go only to ekycApiHandler; the listener gets
     * no call in those cases.
     */
    public void loadEoaMainData(String authToken, IEkycApiHandler ekycApiHandler, IEoaMainDataListener listener) {
        ekycApiHandler.onProgress();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getEoaMainNative(true);
            handler.post(() -> {
                // Progress is ended before any outcome is checked, so the indicator is hidden on
                // success, failure and bad data alike.
                ekycApiHandler.onEndProgress();
                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaDataHandler.class, "loadEoaMainData");
                    return;
                }
                if (!dataResult.hasValidData(EoaData.class)) {
                    ekycApiHandler.onDataError();
                    return;
                }
                eoaData = (EoaData) dataResult.getData();
                listener.onSuccess((EoaData) dataResult.getData());
            });
        }).start();
    }

    /**
     * Sends the same request as loadEoaMainData, but the payload must parse as EoaHomepageData. On
     * success it replaces the cached homepage data, which also changes what getCartPendingItems
     * and isEoaDataEmpty report.
     */
    public void loadEoaHomepageData(String authToken, IEkycApiHandler ekycApiHandler, IEoaHomepageDataListener listener) {
        ekycApiHandler.onProgress();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getEoaMainNative(true);
            handler.post(() -> {
                ekycApiHandler.onEndProgress();
                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaDataHandler.class, "loadEoaHomepageData");
                    return;
                }
                if (!dataResult.hasValidData(EoaHomepageData.class)) {
                    ekycApiHandler.onDataError();
                    return;
                }
                eoaHomepageData = (EoaHomepageData) dataResult.getData();
                listener.onSuccess((EoaHomepageData) dataResult.getData());
            });
        }).start();
    }

    /**
     * Guest variant that uses the no-argument getEoaMainNative overload; the result is stored in
     * the same eoaHomepageData field as the signed-in load.
     */
    public void loadEoaGuestHomepageData(IEkycApiHandler ekycApiHandler, IEoaHomepageDataListener listener) {
        ekycApiHandler.onProgress();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getEoaMainNative();
            handler.post(() -> {
                ekycApiHandler.onEndProgress();
                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaDataHandler.class, "loadEoaGuestHomepageData");
                    return;
                }
                if (!dataResult.hasValidData(EoaHomepageData.class)) {
                    ekycApiHandler.onDataError();
                    return;
                }
                eoaHomepageData = (EoaHomepageData) dataResult.getData();
                listener.onSuccess((EoaHomepageData) dataResult.getData());
            });
        }).start();
    }

    public void setListenerCartItems(ICartItemSizeChanged listenerCartItems) {
        this.listenerCartItems = listenerCartItems;
    }


    /**
     * Loads the cart for the session and delivery method, and refreshes every cart-derived cache
     * field from it before notifying the listener. Unlike the load methods, failures reach both
     * ekycApiHandler and the listener: onError(dataResult) when the request fails, and onError()
     * when the payload is not an EoaCart.
     */
    public void getEoaCart(String sessionId, String deliveryMethod,
                           IEkycApiHandler ekycApiHandler, Ekyc3DataHandler.IDataListener listener) {
        ekycApiHandler.onProgress();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getEoaCartNative(sessionId, deliveryMethod, true);
            handler.post(() -> {
                ekycApiHandler.onEndProgress();
                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaDataHandler.class, "getEoaCart");
                    listener.onError(dataResult);
                    return;
                }
                if (!dataResult.hasValidData(ParseProvider.EoaCart.class)) {
                    ekycApiHandler.onDataError();
                    listener.onError();
                    return;
                }
                ParseProvider.EoaCart cart = (ParseProvider.EoaCart) dataResult.getData();
                // Clearing and then adding keeps the same list objects that getListOfAddresses and
                // getDeliveryMethods handed out, so anyone holding those references sees the new
                // contents.
                listOfAddresses.clear();
                listOfAddresses.addAll(cart.addresses);
                deliveryMethods.clear();
                deliveryMethods.addAll(cart.deliveryMethods);
                contactNumber = cart.contactNumber;
                contactEmail = cart.contactEmail;
                alternativeNumber = cart.alternativeNumber;
                // Promo values from the server replace any that applyApcCode set locally.
                promoCode = cart.promoCode;
                promoCodeDiscount = cart.promoCodeDiscount;

                // An empty cart sets the count to zero without reading cartItems; otherwise the
                // count is the size of cartItems, so a cart with three entries gives 3.
                // setCartPendingItems also writes the homepage data and fires the cart-size
                // listener.
                if (cart.isEmpty()) {
                    setCartPendingItems(0);
                } else {
                    setCartPendingItems(cart.cartItems.size());
                }
                // Stored before the listener runs, so getCartItems called inside onSuccess already
                // sees this cart.
                cartCash = cart;
                listener.onSuccess(cart);
            });
        }).start();
    }

    /**
     * Last cart returned by getEoaCart, the only method that assigns it. Insurance additions and
     * item removals therefore do not show here until the cart is loaded again.
     */
    ParseProvider.EoaCart cartCash = null;

    /**
     * Submits the order with the contact number and email cached from the last cart load or
     * address save; these are null if neither has run. The expected payload type depends on
     * paymentMethod, which must be non-null because it is compared after the request returns.
     */
    public void submitEoaPayment(String sessionId, String paymentMethod, SimDeliveryMethod deliveryMethod,
                                 DeliveryAddress deliveryAddress, IEkycApiHandler ekycApiHandler,
                                 Ekyc3DataHandler.IDataListener listener) {
        ekycApiHandler.onProgress();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().payEoaOrderNative(
                    sessionId,
                    paymentMethod,
                    deliveryMethod,
                    deliveryAddress,
                    contactNumber, contactEmail,
                    true);

            handler.post(() -> {
                ekycApiHandler.onEndProgress();
                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaDataHandler.class, "submitEoaPayment");
                    listener.onError(dataResult);
                    return;
                }

                // BenefitPay and STC Pay return a string instead of a payment result
                Class<?> targetClass = paymentMethod.equalsIgnoreCase("benefit_pay") || paymentMethod.equalsIgnoreCase("stc_pay")
                        ? String.class : ParseProvider.OrderPaymentResult.class;
                // The comparison ignores case, so "STC_PAY" also expects a String. Every other
                // method expects OrderPaymentResult, and a payload of the wrong type is reported
                // as a data error.
                if (!dataResult.hasValidData(targetClass)) {
                    ekycApiHandler.onDataError();
                    listener.onError();
                    return;
                }
                // The payload is passed on unchanged; the listener must cast it by the same
                // payment-method rule.
                listener.onSuccess(dataResult.getData());
            });
        }).start();
    }

    /**
     * Confirms an order after the BenefitPay flow returns, passing the transaction id and the
     * benefitPayFailed flag through unchanged along with the cached contact details. Success
     * requires an Integer payload, which is handed to the listener as is.
     */
    public void confirmEoaPaymentFromBenefitPay(String sessionId, String transactionId, int benefitPayFailed,
                                                SimDeliveryMethod deliveryMethod,
                                                DeliveryAddress deliveryAddress, IEkycApiHandler ekycApiHandler,
                                                Ekyc3DataHandler.IDataListener listener) {
        ekycApiHandler.onProgress();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().confirmEoaOrderWithBenefitPayNative(
                    sessionId,
                    transactionId,
                    benefitPayFailed,
                    deliveryMethod,
                    deliveryAddress,
                    contactNumber,contactEmail,
                    true);

            handler.post(() -> {
                ekycApiHandler.onEndProgress();
                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaDataHandler.class, "confirmEoaPaymentFromBenefitPay");
                    listener.onError(dataResult);
                    return;
                }

                if (!dataResult.hasValidData(Integer.class)) {
                    ekycApiHandler.onDataError();
                    listener.onError();
                    return;
                }
                listener.onSuccess(dataResult.getData());
            });
        }).start();
    }

    /**
     * Requests a suggested number filtered by pattern and category. It shows no progress indicator
     * and never reports an error: any failure or unexpected payload yields "-" as the number, with
     * null duration, category and category id. With a null listener the request still runs and its
     * result is dropped.
     */
    public void getEoaRecommendedNumber(String pattern, String category, IRecommendedNumberListener listener) {
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getEkyc2RecommendedNumberNative(pattern, category, true);
            handler.post(() -> {
                if (listener != null) {
                    if (dataResult.succeeded() && dataResult.hasValidData(ParseProvider.Ekyc2RecommendedNumber.class)) {
                        ParseProvider.Ekyc2RecommendedNumber recommendedNumber = (ParseProvider.Ekyc2RecommendedNumber) dataResult.getData();
                        listener.onNumberReturned(recommendedNumber.recommendedNumber, recommendedNumber.duration, recommendedNumber.category, recommendedNumber.categoryId);
                    }
                    else {
                        listener.onNumberReturned("-", null, null, null);
                    }
                }
            });
        }).start();
    }

    /**
     * Same as the category overload but without a category filter; the "-" fallback applies here
     * too.
     */
    public void getEoaRecommendedNumber(String pattern, IRecommendedNumberListener listener) {
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getEkyc2RecommendedNumberNative(pattern, true);
            handler.post(() -> {
                if (listener != null) {
                    if (dataResult.succeeded() && dataResult.hasValidData(ParseProvider.Ekyc2RecommendedNumber.class)) {
                        ParseProvider.Ekyc2RecommendedNumber recommendedNumber = (ParseProvider.Ekyc2RecommendedNumber) dataResult.getData();
                        listener.onNumberReturned(recommendedNumber.recommendedNumber, recommendedNumber.duration, recommendedNumber.category, recommendedNumber.categoryId);
                    }
                    else {
                        listener.onNumberReturned("-", null, null, null);
                    }
                }
            });
        }).start();
    }

    /**
     * Reserves the selected number for the plan in simOrder, using one of three requests. A
     * postpaid plan also sends its contract part code; otherwise a prepaid order with an advance
     * sends its month count; otherwise only the plan part code is sent. The checks run in that
     * order, so a postpaid plan never takes the advance branch. Success carries no data, so the
     * listener receives onSuccess(null).
     */
    public void reserveEoaNumber(String sessionId, SimOrder simOrder, SimTypeCard simTypeCard,
                                 boolean reservingForCart, IEkycApiHandler ekycApiHandler, IEoaMainDataListener listener) {
        ekycApiHandler.onProgress();
        new Thread(() -> {
            DataResult dataResult;
            if  (simOrder.getPlan() instanceof  SimPostpaidPlan) {
                dataResult = DataAccess.getInstance().reserveEkyc2NumberNative(sessionId,
                        simOrder.getPlan().getPlanPartCode(),
                        ((SimPostpaidPlan)simOrder.getPlan()).getContractPartCode(),
                        simOrder.getSelectedNumber(),
                        simTypeCard,
                        reservingForCart,
                        true);
            }
            else if (simOrder.hasPrepaidPlanAdvance()) {
                dataResult = DataAccess.getInstance().reserveEkycNumberWithAdvanceNative(sessionId,
                        simOrder.getPlan().getPlanPartCode(),
                        simOrder.getSelectedNumber(),
                        simTypeCard,
                        simOrder.getPrepaidPlanAdvance().getCountOfMonths(),
                        reservingForCart,
                        true);
            }
            else {
                dataResult = DataAccess.getInstance().reserveEkycNumberNative(sessionId,
                        simOrder.getPlan().getPlanPartCode(),
                        simOrder.getSelectedNumber(),
                        simTypeCard,
                        reservingForCart,
                        true);
            }

            handler.post(() -> {
                ekycApiHandler.onEndProgress();
                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaDataHandler.class, "reserveEoaNumber");
                    listener.onError(dataResult);
                    return;
                }
                listener.onSuccess(null);
            });
        }).start();
    }

    /**
     * Self-activation counterpart of reserveEoaNumber that also sends the SIM serial and
     * activation code. Postpaid plans add their contract part code and every other plan type takes
     * the prepaid request; there is no advance branch. Errors are reported under the name
     * reserveEoaNumber.
     */
    public void reserveEoaSelfActivationSimNumber(String sessionId, Ekyc2Plan selectedPlan,
                                                  String selectedNumber, SimTypeCard simType,
                                                  String simSerial, String activationCode,
                                                  boolean forCart, IEkycApiHandler view,
                                                  IEoaMainDataListener listener) {
        view.onProgress();
        new Thread(() -> {
            DataResult result = selectedPlan instanceof SimPostpaidPlan ?
                    DataAccess.getInstance().reserveEkyc2NumberSelfActivationSimNative(sessionId, selectedPlan.getPlanPartCode(),
                            ((SimPostpaidPlan)selectedPlan).getContractPartCode(),selectedNumber, simType,
                            simSerial, activationCode, forCart, true)
                    :DataAccess.getInstance().reserveEkycNumberSelfActivationSimNative(sessionId, selectedPlan.getPlanPartCode(),
                    selectedNumber, simType,
                    simSerial, activationCode, forCart, true);
            handler.post(() -> {
                view.onEndProgress();
                if (result.failed()) {
                    view.onError(result, EoaDataHandler.class, "reserveEoaNumber");
                    listener.onError(result);
                    return;
                }
                listener.onSuccess(null);
            });
        }).start();
    }

    /**
     * Reserves a specific new number against an existing cart; success yields onSuccess(null) and
     * nothing is cached.
     */
    public void reserveEoaNumber(String cartId, String number,
                                  IEkycApiHandler ekycApiHandler, IEoaMainDataListener listener) {
        ekycApiHandler.onProgress();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().reserveEkyc2NewNumberNative(
                    number,
                    cartId,
                    true
            );
            handler.post(() -> {
                ekycApiHandler.onEndProgress();
                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaDataHandler.class, "reserveEoaNumber");
                    listener.onError(dataResult);
                    return;
                }
                listener.onSuccess(null);
            });
        }).start();
    }

    /**
     * Saves a new or edited address and merges it into the cached list, so it appears first
     * without a cart reload. The server must answer with a Long id. A new address, recognised by
     * its null id, takes that id as a decimal string.
     */
    public void saveEoaAddress(DeliveryAddress deliveryAddress, int isDefault, String alternativeNum,
                               String alternativeEmail, String customerEmail, IEkycApiHandler ekycApiHandler,
                               Ekyc3DataHandler.IDataListener listener) {
        ekycApiHandler.onProgress();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().saveEoaAddressNative(
                    deliveryAddress,
                    isDefault,
                    alternativeNum,
                    alternativeEmail,
                    customerEmail,
                    true
            );
            handler.post(() -> {
                ekycApiHandler.onEndProgress();
                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaDataHandler.class, "saveEoaAddress");
                    listener.onError(dataResult);
                    return;
                }
                if (!dataResult.hasValidData(Long.class)) {
                    ekycApiHandler.onDataError();
                    listener.onError();
                    return;
                }
                if (deliveryAddress.getId() == null) {
                    deliveryAddress.setId(String.valueOf(((Long) dataResult.getData()).longValue()));
                }
                else {
                    // An edited address replaces its stored copy
                    DeliveryAddress addressToRemove = null;
                    // Ids are matched ignoring case and the loop stops at the first match, so one
                    // stored copy is removed; stored addresses are expected to have non-null ids.
                    // If no id matches, the edited address is just added.
                    for (DeliveryAddress address : listOfAddresses) {
                        if (address.getId().equalsIgnoreCase(deliveryAddress.getId())) {
                            addressToRemove = address;
                            break;
                        }
                    }
                    if (addressToRemove != null) {
                        listOfAddresses.remove(addressToRemove);
                    }
                }
                // Only one default is kept: when the saved address is the default, every cached
                // address has its default flag cleared first. Example: with cached [A default, B],
                // saving an edited B as default removes B, clears A, and the list becomes [B
                // default, A].
                if (deliveryAddress.isDefault()) {
                    for (DeliveryAddress iAddress : listOfAddresses) {
                        iAddress.setDefault(false);
                    }
                }
                // Both new and edited addresses are inserted at index 0, so the address saved most
                // recently is listed first.
                listOfAddresses.add(0, deliveryAddress);
                // Null or empty inputs leave the cached email and alternative number unchanged. A
                // non-empty alternative number is also written onto the saved address, where
                // getAlternativeNumber reads it.
                if (customerEmail != null && !customerEmail.isEmpty()) {
                    contactEmail = customerEmail;
                }
                if (alternativeNum != null && !alternativeNum.isEmpty()) {
                    alternativeNumber = alternativeNum;
                    deliveryAddress.setAltNumber(alternativeNumber);
                }
                listener.onSuccess(deliveryAddress);
            });
        }).start();
    }

    /**
     * Fetches the plans the device can be combined with, for the chosen prices, storage and color.
     * The payload must be an ArrayList and is passed on without checking element types and without
     * caching.
     */
    public void getEoaExistingPlans(String sessionId, String productId, String contractPartCode,
                                    String monthly, String upfront, String storage,
                                    String color, HashMap<String, DeviceColor> listOfDeviceColors,
                                    IEkycApiHandler ekycApiHandler, Ekyc3DataHandler.IDataListener listener) {
        ekycApiHandler.onProgress();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getEoaExistingPlansNative(sessionId,
                    productId, contractPartCode,
                    monthly, upfront, storage,
                    color,
                    listOfDeviceColors,
                    true);
            handler.post(() -> {
                ekycApiHandler.onEndProgress();
                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaDataHandler.class, "getEoaExistingPlans");
                    listener.onError(dataResult);
                    return;
                }
                if (!dataResult.hasValidData(ArrayList.class)) {
                    ekycApiHandler.onDataError();
                    listener.onError();
                    return;
                }
                listener.onSuccess(dataResult.getData());
            });
        }).start();
    }

    /**
     * Fetches early-termination details for the line being replaced with the chosen device; the
     * payload must be an ExistingPlan and is not cached.
     */
    public void getEoaEarlyTermination(String sessionId, String terminatingMsisdn, String planId,
                                       String productId, String contractPartCode, String monthly,
                                       String upfront, String storage, String color,
                                       HashMap<String, DeviceColor> listOfDeviceColors,
                                       IEkycApiHandler ekycApiHandler, Ekyc3DataHandler.IDataListener listener) {
        ekycApiHandler.onProgress();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getEoaEarlyTerminationNative(
                    sessionId,
                    terminatingMsisdn,
                    planId,
                    productId,
                    contractPartCode,
                    monthly,
                    upfront,
                    storage,
                    color,
                    listOfDeviceColors,
                    true
            );
            handler.post(() -> {
                ekycApiHandler.onEndProgress();
                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaDataHandler.class, "getEoaEarlyTermination");
                    listener.onError(dataResult);
                    return;
                }
                if (!dataResult.hasValidData(ExistingPlan.class)) {
                    ekycApiHandler.onDataError();
                    listener.onError();
                    return;
                }
                listener.onSuccess(dataResult.getData());
            });
        }).start();
    }

    /**
     * Fetches upgrade options for msisdn with the chosen device configuration; success requires an
     * EoaUpgradeData payload, which is passed on uncached.
     */
    public void getEoaUpgradePlans(String sessionId, String productId,
                                   String contractPartCode, String monthly, String upfront, String storage,
                                   String color, HashMap<String, DeviceColor> listOfDeviceColors,
                                   String msisdn, IEkycApiHandler ekycApiHandler,
                                   Ekyc3DataHandler.IDataListener listener) {
        ekycApiHandler.onProgress();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getEoaUpgradePlansNative(
                    sessionId,
                    productId,
                    contractPartCode,
                    monthly,
                    upfront,
                    storage,
                    color,
                    listOfDeviceColors,
                    msisdn,
                    true
            );
            handler.post(() -> {
                ekycApiHandler.onEndProgress();
                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaDataHandler.class, "getEoaUpgradePlans");
                    listener.onError(dataResult);
                    return;
                }
                if (!dataResult.hasValidData(EoaUpgradeData.class)) {
                    ekycApiHandler.onDataError();
                    listener.onError();
                    return;
                }
                listener.onSuccess(dataResult.getData());
            });
        }).start();
    }

    /**
     * Adds a device with a plan to the cart and forwards the override flag unchanged. The response
     * body is ignored and neither the cached cart nor the pending count is refreshed, so callers
     * use getEoaCart to update them.
     */
    public void addEoaDeviceWithExistingPlanToCart(String sessionId, String productId,
                                                   String monthly, String upfront, String contractPartCode,
                                                   String contractPlanPartCode, String storage,
                                                   String color, HashMap<String,
                                                   DeviceColor> listOfDeviceColors,
                                                   String planPartCode, String msisdn,
                                                   boolean override,
                                                   IEkycApiHandler ekycApiHandler,
                                                   Ekyc3DataHandler.IDataListener listener) {
        ekycApiHandler.onProgress();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().addToEoaCartNative(
                    sessionId,
                    productId,
                    monthly,
                    upfront,
                    contractPartCode,
                    contractPlanPartCode,
                    storage,
                    color,
                    listOfDeviceColors,
                    planPartCode,
                    msisdn,
                    override,
                    true
            );
            handler.post(() -> {
                ekycApiHandler.onEndProgress();
                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaDataHandler.class, "addEoaDeviceWithExistingPlanToCart");
                    listener.onError(dataResult);
                    return;
                }
                listener.onSuccess(null);
            });
        }).start();
    }

    /**
     * Same as addEoaDeviceWithExistingPlanToCart, but also sends the id of the device being
     * terminated, through the addToEoaCartNative overload that takes it right after the session
     * id. The cart cache is likewise left unchanged.
     */
    public void addEoaDeviceWithExistingPlanAndDeviceTerminationToCart(String sessionId, String terminationDeviceId,
                                                                       String productId, String monthly, String upfront,
                                                                       String contractPartCode, String contractPlanPartCode,
                                                                       String storage,String color,
                                                                       HashMap<String,
                                                                       DeviceColor> listOfDeviceColors,
                                                                       String planPartCode, String msisdn,
                                                                       boolean override,
                                                                       IEkycApiHandler ekycApiHandler,
                                                                       Ekyc3DataHandler.IDataListener listener) {
        ekycApiHandler.onProgress();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().addToEoaCartNative(
                    sessionId,
                    terminationDeviceId,
                    productId,
                    monthly,
                    upfront,
                    contractPartCode,
                    contractPlanPartCode,
                    storage,
                    color,
                    listOfDeviceColors,
                    planPartCode,
                    msisdn,
                    override,
                    true
            );
            handler.post(() -> {
                ekycApiHandler.onEndProgress();
                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaDataHandler.class, "addEoaDeviceWithExistingPlanAndDeviceTerminationToCart");
                    listener.onError(dataResult);
                    return;
                }
                listener.onSuccess(null);
            });
        }).start();
    }

    /**
     * Adds insurance to a cart. The server returns the updated EoaCart, which goes to the listener
     * but is not stored in cartCash or counted into the pending items.
     */
    public void addEoaInsuranceToCart(String cartId, String insurancePartCode, IEkycApiHandler ekycApiHandler,
                                      Ekyc3DataHandler.IDataListener listener) {
        ekycApiHandler.onProgress();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().addInsuranceToEoaCartNative(
                    cartId,
                    insurancePartCode,
                    true
            );
            handler.post(() -> {
                ekycApiHandler.onEndProgress();
                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaDataHandler.class, "addEoaInsuranceToCart");
                    listener.onError(dataResult);
                    return;
                }
                if (!dataResult.hasValidData(ParseProvider.EoaCart.class)) {
                    ekycApiHandler.onDataError();
                    listener.onError();
                    return;
                }
                listener.onSuccess(dataResult.getData());
            });
        }).start();
    }

    /**
     * Removes one cart item by id; success carries no data, and neither the cart snapshot nor the
     * pending count changes here.
     */
    public void removeEoaCartItem(String itemId, IEkycApiHandler ekycApiHandler,
                                   Ekyc3DataHandler.IDataListener listener) {
        ekycApiHandler.onProgress();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().removeEoaCartItemNative(
                    itemId,
                    true
            );
            handler.post(() -> {
                ekycApiHandler.onEndProgress();
                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaDataHandler.class, "removeEoaCartItem");
                    listener.onError(dataResult);
                    return;
                }

                listener.onSuccess(null);
            });
        }).start();
    }

    /**
     * Applies a promo code. The code and the returned BigDecimal discount are cached only after a
     * valid response, so a failed attempt keeps any earlier promo.
     */
    public void applyApcCode(String customerId, String promo, IEkycApiHandler ekycApiHandler, Ekyc3DataHandler.IDataListener listener) {
        ekycApiHandler.onProgress();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().apcApply(promo, true);
            handler.post(() -> {
                ekycApiHandler.onEndProgress();
                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaDataHandler.class, "applyApcCode");
                    listener.onError(dataResult);
                    return;
                }
                if (!dataResult.hasValidData(BigDecimal.class)) {
                    ekycApiHandler.onDataError();
                    listener.onError();
                    return;
                }
                promoCode = promo;
                promoCodeDiscount = (BigDecimal) dataResult.getData();
                listener.onSuccess(dataResult.getData());
            });
        }).start();
    }

    /**
     * Clears the promo on the server and, on success, resets the cached code to null and the
     * discount to zero; a failure leaves both as they were. Errors are reported under the name
     * RemoveApc.
     */
    public void removeApc(IEkycApiHandler ekycApiHandler, Ekyc3DataHandler.IDataListener listener) {
        ekycApiHandler.onProgress();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().apcRemove(true);
            handler.post(() -> {
                ekycApiHandler.onEndProgress();
                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaDataHandler.class, "RemoveApc");
                    listener.onError(dataResult);
                    return;
                }
                promoCode = null;
                promoCodeDiscount = BigDecimal.ZERO;

                listener.onSuccess(null);
            });
        }).start();
    }

    /**
     * Fetches a SumSub user id and token for updating personal details. On failure progress ends
     * at once. On success the token goes to the listener first, and progress is ended 1000 ms
     * later by a delayed post on the same Handler.
     */
    public void getSumSubToken(String parseId, IEkycApiHandler ekycApiHandler, Ekyc3DataHandler.ISumSubTokenListener listener) {
        ekycApiHandler.onProgress();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getSumSubTokenForDetailsUpdateNative( parseId, true);
            handler.post(() -> {
                if (dataResult.failed()) {
                    ekycApiHandler.onEndProgress();
                    ekycApiHandler.onError(dataResult, EoaDataHandler.class, "getSumSubToken");
                    listener.onError(dataResult);
                    return;
                }

                // A null listener skips delivery, but the delayed end of progress is still
                // scheduled.
                if (listener != null)
                    listener.onTokenRetrieved(((ParseProvider.SumSubToken) dataResult.getData()).userID,
                            ((ParseProvider.SumSubToken) dataResult.getData()).token);
                handler.postDelayed(ekycApiHandler::onEndProgress, 1000);
            });
        }).start();
    }

    /**
     * Asks the server to refresh the customer's CPR data for the session. The listener's
     * onPreprocessError sees the raw result first; if it returns true, all further handling stops,
     * including the onError report.
     */
    public void updateCPR(String sessionId, IEkycApiHandler ekycApiHandler, Ekyc3DataHandler.IApplicantDataListener listener) {
        ekycApiHandler.onProgress();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().updateEoaCPRNative( sessionId, true);
            handler.post(() -> {
                ekycApiHandler.onEndProgress();
                if (listener.onPreprocessError(dataResult))
                    return;

                if (dataResult.failed()) {
                    ekycApiHandler.onError(dataResult, EoaDataHandler.class, "updateCPR");
                    listener.onDataError();
                    return;
                }

                // The listener tells the two cases apart by null: missing details give null,
                // complete details give a new, empty Ekyc2SumSubInfo.
                ParseProvider.EkycData data = (ParseProvider.EkycData) dataResult.getData();
                boolean isMissingDetails = data.isMissingDetails();
                listener.onDataRetrieved(isMissingDetails ? null : new Ekyc2SumSubInfo());
            });
        }).start();
    }

    /**
     * Checks only the homepage data; eoaData from loadEoaMainData has no effect here.
     */
    public boolean isEoaDataEmpty() {
        return eoaHomepageData == null;
    }

    /**
     * Returns the live cached list, which each getEoaCart call refreshes.
     */
    public ArrayList<SimDeliveryMethod> getDeliveryMethods() {
        return deliveryMethods;
    }

    public ArrayList<DeliveryAddress> getListOfAddresses() {
        return listOfAddresses;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    /**
     * Ignores the cached alternativeNumber field and reads the value from the given address; a
     * null address gives null.
     */
    public String getAlternativeNumber(DeliveryAddress address) {
        if (address != null)
            return address.getAltNumber();
        return null;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public BigDecimal getPromoCodeDiscount() {
        return promoCodeDiscount;
    }

    /**
     * Never returns null. Before loadEoaMainData succeeds, each call builds a new empty EoaData,
     * so changes made to it are not kept.
     */
    public EoaData getEoaData() {
        return eoaData == null ? new EoaData() : eoaData;
    }

    /**
     * Never returns null. Before a homepage load succeeds, each call returns a new empty object
     * that is not stored.
     */
    public EoaHomepageData getEoaHomepageData() {
        return eoaHomepageData == null ? new EoaHomepageData() : eoaHomepageData;
    }

    /**
     * When homepage data is loaded, its count wins and is copied into the local counter. Otherwise
     * the last value passed to setCartPendingItems is returned, starting from 0.
     */
    public int getCartPendingItems() {
        if (eoaHomepageData != null) {
            cartPendingItems = eoaHomepageData.getCartPendingItems();
        }
        return cartPendingItems;
    }

    /**
     * Writes the count to the homepage data, if loaded, and to the local field so both sources
     * agree, then notifies the cart listener. For example, getEoaCart with 3 items sets 3 in both
     * places before onCartItemsChanged runs. Exceptions from the listener are swallowed, so a
     * failing observer cannot break the caller.
     */
    public void setCartPendingItems(int cartPendingItems) {
        if (eoaHomepageData != null) {
            eoaHomepageData.setCartPendingItems(cartPendingItems);
        }
        this.cartPendingItems = cartPendingItems;
        if (listenerCartItems != null) {
            try {
                listenerCartItems.onCartItemsChanged();
            } catch (Exception ignore) { }
        }
    }

    public String getSelectedPaymentMethod() {
        return selectedPaymentMethod;
    }

    public void setSelectedPaymentMethod(String selectedPaymentMethod) {
        this.selectedPaymentMethod = selectedPaymentMethod;
    }

    /**
     * Returns a copy of the last loaded cart's items, or an empty list before any cart load. The
     * returned list can be changed freely, but its item objects are shared with the snapshot.
     */
    public ArrayList<ParseProvider.EoaCartItem> getCartItems() {
        if (cartCash == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(cartCash.cartItems);
    }

    /**
     * Marks the CPR as updated; the boolean overload can also clear the flag.
     */
    public void setCprUpdated() {
        cprUpdated = true;
    }

    public boolean isCprUpdated() {
        return cprUpdated;
    }

    public void setCprUpdated(boolean cprUpdated) {
        this.cprUpdated = cprUpdated;
    }

    /**
     * True only when the homepage data has a user eligibility object that supports the HBB
     * cashback. getEoaHomepageData substitutes an empty object when nothing is loaded, so the
     * answer then depends on that object's eligibility and is false whenever it is null.
     */
    public boolean isUserEligibleFor5gHbbCashback(){
        return (EoaDataHandler.getInstance().getEoaHomepageData() != null &&
                EoaDataHandler.getInstance().getEoaHomepageData().getUserElligibility() != null &&
                EoaDataHandler.getInstance().getEoaHomepageData().getUserElligibility().supportsHbbCashback());
    }

    /**
     * Fired from setCartPendingItems after the count is stored, on the thread that called it;
     * exceptions it throws are ignored.
     */
    public interface ICartItemSizeChanged {
        void onCartItemsChanged();
    }

    /**
     * Used by the homepage loads, which call only onSuccess; their failures are reported through
     * IEkycApiHandler.
     */
    public interface IEoaHomepageDataListener {
        void onSuccess(EoaHomepageData eoaHomepageData);
        void onError(DataResult dataResult);
        void onError();
    }

    /**
     * Used by loadEoaMainData with the loaded data, and by the reservation methods, which call
     * onSuccess(null) and onError(dataResult).
     */
    public interface IEoaMainDataListener {
        void onSuccess(EoaData eoaData);
        void onError(DataResult dataResult);
        void onError();
    }

    /**
     * numbers is "-" and the other three arguments are null when the lookup fails or returns an
     * unexpected payload.
     */
    public interface IRecommendedNumberListener {
        void onNumberReturned(String numbers, String totalDuration, String category, String categoryId);
    }
}
