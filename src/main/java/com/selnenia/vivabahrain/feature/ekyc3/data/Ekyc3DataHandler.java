/*
 * Singleton front end for the device-and-plan ordering flow. It holds an in-memory device
 * catalogue (Ekyc3Data) together with the current promo code and plan number category, and wraps
 * each DataAccess call in the same asynchronous pattern. Most requests call apiHandler.onProgress
 * on the caller's thread, run the blocking DataAccess call on a new Thread, and post the result
 * back through one Handler, so onEndProgress and the listener callbacks run on that Handler's
 * thread. Most methods split outcomes three ways: failed() goes to apiHandler.onError, a payload
 * of the wrong type goes to onDataError, and anything else goes to onSuccess. getCart,
 * applyApcCode and removeApc update the promo and plan-category state that the explicit getters
 * read back.
 */
package com.selnenia.vivabahrain.feature.ekyc3.data;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider.Ekyc2OtherNumbers;
import com.selnenia.vivabahrain.data.providers.ParseProvider.Ekyc2RecommendedNumber;
import com.selnenia.vivabahrain.data.providers.ParseProvider.Ekyc3Cart;
import com.selnenia.vivabahrain.data.providers.ParseProvider.Ekyc3OrderSummaryResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider.Ekyc3RecommendedPlan;
import com.selnenia.vivabahrain.data.providers.ParseProvider.OrderPaymentResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider.SumSubToken;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceBrand;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceCategory;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceColor;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.ekyc3.model.Ekyc3Data;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.revamp.productlisting.model.DeviceTag;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

public class Ekyc3DataHandler {



    //region Init

    private static Ekyc3DataHandler instance;
    /**
     * A Handler built without a Looper argument binds to the Looper of the thread that constructs
     * it, which here is whichever thread first calls getInstance. Every posted result, and so
     * every listener callback, runs on that thread. That thread must have a Looper, or the
     * construction throws.
     */
    private final Handler handler = new Handler();
    /**
     * This is the one device catalogue the singleton owns. It is final, so loadDevices, loadDevice
     * and clearDevices change it in place, and this same instance is what IDevicesLoadListener
     * receives.
     */
    private final Ekyc3Data data = new Ekyc3Data();
    /**
     * The plan number category, its id and its duration come only from the last successful
     * getCart. getCart nulls all three before each request, so they read null while a cart load is
     * pending and stay null after a failed one.
     */
    private String planNumberCategory = null;
    private String planNumberCategoryId = null;
    private String planNumberCategoryDuration = null;
    /**
     * The promo code and its discount are kept as a pair, and a null code with a ZERO discount
     * means no promo. getCart and applyApcCode set them, removeApc and clearPromoCodes reset them,
     * and setPromoCode writes them directly.
     */
    private String promoCode = null;
    private BigDecimal promoCodeDiscount = BigDecimal.ZERO;

    //endregion



    //region Instance


    public static Ekyc3DataHandler getInstance() {
        // Creation is lazy, and the first call also decides which thread the handler posts to.
        // That first call therefore has to come from a thread with a Looper, such as the main
        // thread.
        if (instance==null)
            instance = new Ekyc3DataHandler();

        return instance;
    }

    //endregion



    //region Explicit methods

    public void clearDevices() {
        // The same clear also runs inside loadDevices when its clear flag is true, and at the
        // start of every loadDevice.
        data.clear();
    }

    //endregion



    //region Getters

    public ArrayList<Device> getAllDevices() {
        // Returns a copy of the list made by ArrayList.clone. Callers can add, remove or sort it
        // without changing the cache, but the Device objects inside are still the cached ones.
        return (ArrayList<Device>) data.getDevices().clone();
    }

    public int getAllDevicesCount() {
        // Reads the size of the cached list directly, without making the copy that getAllDevices
        // makes.
        return data.getDevices().size();
    }

    public int getCategoryDevicesCount(@NonNull String categoryId) {
        // Goes through getDevices, so "-1" counts every device and an unknown category counts 0.
        // Each call copies the list just to take its size.
        return getDevices(categoryId).size();
    }

    public int getDeviceOffersCount(@NonNull String categoryId) {
        // Counts the devices in the chosen category whose hasOffer is true. Example: a category
        // holding three devices, one of which has an offer, returns 1. "-1" counts across all
        // devices, and an unknown id returns 0 because getDevices yields an empty list, never
        // null.
        int offerCount = 0;

        for (Device device : Objects.requireNonNull(getDevices(categoryId))) {
            if (device.hasOffer())
                offerCount++;
        }

        return offerCount;
    }

    public HashMap<String, ArrayList<Device>> getMapDevices() {
        // HashMap.clone copies only the map itself. The ArrayList values are the cached lists, so
        // changing a list taken from this map changes the cache. getDevices returns a copied list
        // instead.
        return (HashMap<String, ArrayList<Device>>) data.getMapDevices().clone();
    }

    public ArrayList<DeviceTag> getCategoryDeviceTags(@NonNull String categoryId) {
        return data.getCategoryTags(categoryId);
    }

    public ArrayList<Device> getDevices(@NonNull String categoryId) {
        // "-1" is the all-devices id here. It returns the full list without any map lookup, and it
        // works even when the map has no such key.
        if (categoryId.equalsIgnoreCase("-1"))
            return getAllDevices();

        // An unknown category yields a new empty list rather than null, which lets
        // getCategoryDevicesCount and getDeviceOffersCount use the result without a null check.
        if (!data.getMapDevices().containsKey(categoryId))
            return new ArrayList<>();

        // containsKey has passed, but the key could still map to a null value, which
        // requireNonNull turns into a NullPointerException. Otherwise a copy of that category's
        // list is returned, and the Device objects in it are shared with the cache.
        return (ArrayList<Device>) Objects.requireNonNull(data.getMapDevices().get(categoryId))
                .clone();
    }

    public HashMap<String, Integer> getCategoryDevicesFilters(@NonNull String categoryId) {
        return data.getMapCategoryBrandFilters(categoryId);
    }

    public DeviceCategory getDeviceCategory(@NonNull String categoryId) {
        return data.getDeviceCategory(categoryId);
    }

    public DeviceBrand getDeviceBrandByName(@NonNull String name) {
        return data.getDeviceBrandByName(name);
    }

    public ArrayList<DeviceCategory> getDeviceCategories() {
        // Builds a new list from the category map's values on every call, so sorting it never
        // reorders the stored categories.
        ArrayList<DeviceCategory> categories = new ArrayList<>(data.getMapDeviceCategories().values());
        // Categories sort by ascending sortOrder, and equal sortOrders are ordered by name using
        // String.compareTo, which is case-sensitive. Example: (1, "Phones"), (2, "Tablets") and
        // (1, "Accessories") sort to Accessories, Phones, Tablets.
        Collections.sort(categories, (category1, category2) -> {
            if (category1.getSortOrder() == category2.getSortOrder())
                return category1.getName().compareTo(category2.getName());

            return Integer.compare(category1.getSortOrder(), category2.getSortOrder());
        });
        return categories;
    }

    public String getBrandName(@NonNull String id) {
        DeviceBrand deviceBrand = data.getDeviceBrand(id);

        // Returns null when no brand has this id, so callers need to handle a missing name.
        if (deviceBrand!=null)
            return deviceBrand.getName();

        return null;
    }

    //endregion



    //region Devices

    public void loadEkyc2Data(@Nullable String sessionId
                            , IEkycApiHandler apiHandler
                            , IEkyc2DataListener dataListener) {
        // onProgress runs synchronously on the caller's thread before the worker starts. The
        // matching onEndProgress is posted through handler and runs before any outcome callback.
        apiHandler.onProgress();
        (new Thread(() -> {
            DataResult dataResult;
            // Without a session id the two-argument overload is used. With one, the three-argument
            // overload is used and the middle argument is passed as null.
            if (sessionId == null)
                dataResult = DataAccess.getInstance().getEkyc2PlansNative(null, true);
            else
                dataResult = DataAccess.getInstance().getEkyc2PlansNative(sessionId, null, true);

            handler.post(() -> {
                apiHandler.onEndProgress();

                // failed() is checked first, then the payload must be an Ekyc2Data, or onDataError
                // is called. In this method errors go only to apiHandler, and only a valid payload
                // reaches dataListener.
                if (dataResult.failed())
                    apiHandler.onError(dataResult, Ekyc3DataHandler.class, "loadEkyc2Data");
                else if (!dataResult.hasValidData(Ekyc2Data.class))
                    apiHandler.onDataError();
                else
                    dataListener.onSuccess((Ekyc2Data) dataResult.getData());
            });
        })).start();
    }

    public boolean areDevicesCached(@Nullable String categoryId) {
        // A null id is never treated as cached. The check builds a full copy of the map through
        // getMapDevices before it tests the key.
        return categoryId!=null && getMapDevices().containsKey(categoryId);
    }

    /**
     * Neither onProgress nor onEndProgress is called here, so any loading indicator for device
     * lists belongs to the caller. When clear is true, the catalogue is emptied before the cache
     * check runs.
     */
    public void loadDevices(@Nullable String sessionId
                          , boolean clear
                          , @Nullable String categoryId
                          , @Nullable String search
                          , IEkycApiHandler apiHandler
                          , IDevicesLoadListener dataListener) {
        if (clear)
            data.clear();

        if (categoryId!=null && getMapDevices().containsKey(categoryId)) {
            // On a cache hit the listener runs synchronously on the caller's thread, before
            // loadDevices returns, and no network request is made. A null categoryId always skips
            // this branch and fetches.
            dataListener.onSuccess(data, categoryId);
        }
        else {
            (new Thread(() -> {
                // categoryId and search are passed through as given, nulls included. Whatever
                // comes back, search results included, is written into the shared catalogue below.
                DataResult dataResult = DataAccess.getInstance().getEkyc3DevicesNative(sessionId
                        , categoryId
                        , search
                        , true);

                handler.post(() -> {
                    if (dataResult.failed())
                        apiHandler.onError(dataResult, Ekyc3DataHandler.class, "loadDevices");
                    else if (!dataResult.hasValidData(Ekyc3Data.class))
                        apiHandler.onDataError();
                    else {
                        // The fetched Ekyc3Data is copied into the held instance through its clone
                        // method. The held instance, not the fetched one, is passed on, so the
                        // listener sees the same object that later calls modify.
                        data.clone((Ekyc3Data) dataResult.getData());
                        dataListener.onSuccess(data, categoryId);
                    }
                });
            })).start();
        }
    }

    public void loadDevice(@NonNull String sessionId
                         , @NonNull String deviceId
                         , IEkycApiHandler apiHandler
                         , IDataListener dataListener) {
        // Clears the whole catalogue on the caller's thread before fetching. The single Device
        // fetched below is never stored in the catalogue; it goes only to the listener. There are
        // no progress calls, so any loading indicator belongs to the caller.
        data.clear();

        (new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getEkyc3DeviceNative(sessionId
                                                                                , deviceId
                                                                                , true);

            handler.post(() -> {
                if (dataResult.failed())
                    apiHandler.onError(dataResult, Ekyc3DataHandler.class, "loadDevice");
                else if (!dataResult.hasValidData(Device.class))
                    apiHandler.onDataError();
                else
                    dataListener.onSuccess((Device) dataResult.getData());
            });
        })).start();
    }

    /**
     * Here contractPartCode comes before monthly, while loadDevicePlans takes monthly before
     * contractPartCode, and the nullability of the two is swapped. Since all of them are Strings,
     * passing them in the wrong order still compiles.
     */
    public void loadDeviceRecommendedPlan(@NonNull String sessionId
                                   , @NonNull String deviceId
                                   , @NonNull String contractPartCode
                                   , @Nullable String monthly
                                   , @Nullable String storage
                                   , @NonNull String color
                                   , HashMap<String, DeviceColor> colors
                                   , IEkycApiHandler apiHandler
                                   , IDataListener dataListener) {
        apiHandler.onProgress();
        (new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getEkyc3DeviceRecommendedPlanNative(sessionId
                                                                    , deviceId
                                                                    , contractPartCode
                                                                    , monthly
                                                                    , storage
                                                                    , color
                                                                    , colors
                                                                    , true);

            handler.post(() -> {
                apiHandler.onEndProgress();

                // A failure is reported twice: apiHandler runs the shared error handling, and
                // dataListener.onError(result) lets the caller react too. A wrong payload type
                // uses the argument-less onError instead. On success the payload has been checked
                // to be an Ekyc3RecommendedPlan and is handed over as an Object to cast.
                if (dataResult.failed()) {
                    apiHandler.onError(dataResult, Ekyc3DataHandler.class, "loadDeviceRecommendedPlan");
                    dataListener.onError(dataResult);
                }
                else  if (!dataResult.hasValidData(Ekyc3RecommendedPlan.class)) {
                    apiHandler.onDataError();
                    dataListener.onError();
                }
                else
                    dataListener.onSuccess(dataResult.getData());
            });
        })).start();
    }

    public void loadDevicePlans(@NonNull String sessionId
                              , @NonNull String deviceId
                              , @NonNull String monthly
                              , @Nullable String contractPartCode
                              , @Nullable String storage
                              , @NonNull String color
                              , HashMap<String, DeviceColor> colors
                              , IEkycApiHandler apiHandler
                              , IDataListener dataListener) {
        apiHandler.onProgress();
        (new Thread(() -> {
            // Arguments are forwarded in this method's own order, monthly then contractPartCode,
            // followed by the fixed flag true.
            DataResult dataResult = DataAccess.getInstance().getEkyc3PlansNative(sessionId
                                                                              , deviceId
                                                                              , monthly
                                                                              , contractPartCode
                                                                              , storage
                                                                              , color
                                                                              , colors
                                                                              , true);

            handler.post(() -> {
                apiHandler.onEndProgress();

                // The outcome handling matches loadDeviceRecommendedPlan, but the plan list is
                // validated as Ekyc2Data, the same model loadEkyc2Data returns. The listener
                // should therefore cast the success payload to Ekyc2Data.
                if (dataResult.failed()) {
                    apiHandler.onError(dataResult, Ekyc3DataHandler.class, "loadDevicePlans");
                    dataListener.onError(dataResult);
                }
                else  if (!dataResult.hasValidData(Ekyc2Data.class)) {
                    apiHandler.onDataError();
                    dataListener.onError();
                }
                else
                    dataListener.onSuccess(dataResult.getData());
            });
        })).start();
    }

    public void loadDevicePlanRecommendedNumber(@NonNull String sessionId
                                               , @NonNull String planPartCode
                                               , IEkycApiHandler apiHandler
                                               , IDataListener dataListener) {
        apiHandler.onProgress();
        (new Thread(() -> {
            // Uses the recommended-number call keyed only by session and plan part code; no device
            // id is involved. A valid success payload is an Ekyc2RecommendedNumber.
            DataResult dataResult = DataAccess.getInstance().getEkyc2RecommendedNumberNative(sessionId
                                                                                            , planPartCode
                                                                                            , true);

            handler.post(() -> {
                apiHandler.onEndProgress();

                if (dataResult.failed()) {
                    apiHandler.onError(dataResult, Ekyc3DataHandler.class, "loadDevicePlanRecommendedNumber");
                    dataListener.onError(dataResult);
                }
                else  if (!dataResult.hasValidData(Ekyc2RecommendedNumber.class)) {
                    apiHandler.onDataError();
                    dataListener.onError();
                }
                else
                    dataListener.onSuccess(dataResult.getData());
            });
        })).start();
    }

    /**
     * This method takes no apiHandler and makes no progress calls; loading state is signalled only
     * through listener.onDoneLoading. The network request runs even when listener is null, because
     * the null check inside the posted block only discards the result.
     */
    public void loadDevicePlanNumbers(@NonNull String sessionId
                                    , @Nullable String planPartCode
                                    , @Nullable String number
                                    ,Ekyc2ActivityBase.IOtherNumbersListener listener) {
        (new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getEkyc2NumberSelectionNative(sessionId
                                                                                         , planPartCode
                                                                                         , number
                                                                                         , true);

            handler.post(() -> {
                if (listener == null)
                    return;

                // When a listener is present, onDoneLoading always comes before onNumbersReturned,
                // in all three outcomes.
                listener.onDoneLoading();

                // A failed request and a wrong payload type both deliver five new empty maps and
                // false for the final flag. The listener gets an empty selection rather than an
                // error callback and cannot tell these two cases apart.
                if (dataResult.failed()) {
                    listener.onNumbersReturned(new HashMap<>()
                                             , new HashMap<>()
                                             , new HashMap<>()
                                             , new HashMap<>()
                                             , new HashMap<>()
                            , false);
                }
                else  if (!dataResult.hasValidData(Ekyc2OtherNumbers.class)) {
                    listener.onNumbersReturned(new HashMap<>()
                                             , new HashMap<>()
                                             , new HashMap<>()
                                             , new HashMap<>()
                                             , new HashMap<>()
                            , false);
                }
                else {
                    Ekyc2OtherNumbers ekyc2OtherNumbers = (Ekyc2OtherNumbers) dataResult.getData();
                    // The five maps and isPrepaid are passed exactly as the parsed
                    // Ekyc2OtherNumbers holds them, with no copying.
                    listener.onNumbersReturned(ekyc2OtherNumbers.mapNumbers
                                             , ekyc2OtherNumbers.mapVanity
                                             , ekyc2OtherNumbers.mapVanityKeyMapping
                                             , ekyc2OtherNumbers.mapVanitySorting
                                             , ekyc2OtherNumbers.mapVanityPrices
                                             , ekyc2OtherNumbers.isPrepaid);
                }
            });
        })).start();
    }

    /**
     * The first fourteen parameters are forwarded to addToEkyc3CartNative in the same order,
     * followed by a fixed true. Most of them are Strings, so passing two of them in the wrong
     * order still compiles.
     */
    public void addToCart(@NonNull String sessionId
                        , @NonNull String deviceId
                        , @NonNull String contractPlanPartCode
                        , @NonNull String monthly
                        , @Nullable String upfront
                        , @Nullable String contractPartCode
                        , @NonNull String storage
                        , @Nullable String color
                        , HashMap<String, DeviceColor> colors
                        , @NonNull String planPartCode
                        , @Nullable String number
                        , @Nullable String simType
                        , int carrierActivation
                        , boolean override
                        , IEkycApiHandler apiHandler
                        , IDataListener dataListener) {
        apiHandler.onProgress();
        (new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().addToEkyc3CartNative(sessionId
                                                                                , deviceId
                                                                                , contractPlanPartCode
                                                                                , monthly
                                                                                , upfront
                                                                                , contractPartCode
                                                                                , storage
                                                                                , color
                                                                                , colors
                                                                                , planPartCode
                                                                                , number
                                                                                , simType
                                                                                , carrierActivation
                                                                                , override
                                                                                , true);

            handler.post(() -> {
                apiHandler.onEndProgress();

                // Only failed() is checked. Any success, whatever its payload, reaches onSuccess
                // as null, so the cart's contents have to be fetched separately, for example with
                // getCart.
                if (dataResult.failed()) {
                    apiHandler.onError(dataResult, Ekyc3DataHandler.class, "addToCart");
                    dataListener.onError(dataResult);
                }
                else
                    dataListener.onSuccess(null);
            });
        })).start();
    }

    public void getCart(@NonNull String sessionId
                      , SimDeliveryMethod deliveryMethod
                      , IEkycApiHandler apiHandler
                      , IDataListener dataListener) {
        apiHandler.onProgress();

        // The three plan-category fields are nulled synchronously before the request. Their
        // getters read null until this load succeeds, and they stay null if it fails or returns a
        // wrong payload.
        planNumberCategory = null;
        planNumberCategoryId = null;
        planNumberCategoryDuration = null;
        // A null delivery method falls back to the name "esim", and loadOrderSummary uses the same
        // default. The name is resolved on the caller's thread before the worker starts.
        String deliveryMethodNm = deliveryMethod==null?"esim":deliveryMethod.getName();
        (new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getEkyc3CartNative(sessionId
                                                                              , deliveryMethodNm
                                                                              , true);

            handler.post(() -> {
                apiHandler.onEndProgress();

                if (dataResult.failed()) {
                    apiHandler.onError(dataResult, Ekyc3DataHandler.class, "getCart");
                    dataListener.onError(dataResult);
                }
                else  if (!dataResult.hasValidData(Ekyc3Cart.class)) {
                    apiHandler.onDataError();
                    dataListener.onError();
                }
                else {
                    // Within this block the local data is the Ekyc3Cart, and it hides the device
                    // catalogue field of the same name.
                    Ekyc3Cart data = (Ekyc3Cart) dataResult.getData();

                    // A successful cart load overwrites the promo code and discount with the
                    // cart's values, replacing anything set earlier by setPromoCode or
                    // applyApcCode. A cart without a plan leaves all three plan-category fields
                    // null.
                    this.promoCode = data.promoCode;
                    this.promoCodeDiscount = data.promoCodeDiscount;
                    this.planNumberCategory = data.plan!=null?data.plan.planNumberCategory:null;
                    this.planNumberCategoryId = data.plan!=null?data.plan.planNumberCategoryId:null;
                    this.planNumberCategoryDuration = data.plan!=null?data.plan.planNumberCategoryDuration:null;

                    dataListener.onSuccess(data);
                }
            });
        })).start();
    }

    public void applyApcCode(@NonNull String cartId
                           , @NonNull String code
                           , IEkycApiHandler apiHandler
                           , IDataListener dataListener) {
        apiHandler.onProgress();

        (new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().apcApply(cartId, code);

            handler.post(() -> {
                apiHandler.onEndProgress();
                // Failures reach apiHandler.onError tagged with EoaDataHandler.class and the name
                // "applyApcCode", and the listener also gets onError(result).
                if (dataResult.failed()) {
                    apiHandler.onError(dataResult, EoaDataHandler.class, "applyApcCode");
                    dataListener.onError(dataResult);
                }
                else if (!dataResult.hasValidData(BigDecimal.class)) {
                    apiHandler.onDataError();
                    dataListener.onError();
                }
                else {
                    // Only a BigDecimal payload is accepted. The submitted code and that discount
                    // are then stored together, and the same BigDecimal goes to the listener.
                    // Example: if the code is accepted with a discount of 5.000, the code and
                    // 5.000 are stored.
                    this.promoCode = code;
                    this.promoCodeDiscount = (BigDecimal) dataResult.getData();
                    dataListener.onSuccess(dataResult.getData());
                }
            });
        })).start();
    }

    public void removeApc(@NonNull String cartId
                        , IEkycApiHandler apiHandler
                        , IDataListener dataListener) {
        apiHandler.onProgress();

        (new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().apcRemove(cartId);

            handler.post(() -> {
                apiHandler.onEndProgress();
                // Only failure is checked. Any success clears the code and resets the discount to
                // ZERO, as clearPromoCodes does, and reports null to the listener.
                if (dataResult.failed()) {
                    apiHandler.onError(dataResult, EoaDataHandler.class, "RemoveApc");
                    dataListener.onError(dataResult);
                }
                else {
                    this.promoCode = null;
                    this.promoCodeDiscount = BigDecimal.ZERO;
                    dataListener.onSuccess(null);
                }
            });
        })).start();
    }

    public void getSumSubToken(@NonNull String sessionId
                             , IEkycApiHandler apiHandler
                             , ISumSubTokenListener listener) {
        apiHandler.onProgress();

        (new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getSumSubTokenNative(sessionId, true);

            handler.post(() -> {
                // On failure the progress indicator ends at once. On success the user id and token
                // go to the listener first, and onEndProgress is posted a further 1000 ms later,
                // so the indicator stays visible for about a second after onTokenRetrieved.
                if (dataResult.failed()) {
                    apiHandler.onEndProgress();
                    apiHandler.onError(dataResult, Ekyc3DataHandler.class, "getSumSubToken");
                    listener.onError(dataResult);
                }
                else {
                    // The success payload is read as a SumSubToken. Its userID is passed as the
                    // first argument and its token as the second.
                    if (listener!=null)
                        listener.onTokenRetrieved(((SumSubToken) dataResult.getData()).userID
                                                , ((SumSubToken) dataResult.getData()).token);

                    handler.postDelayed(() -> {
                        apiHandler.onEndProgress();
                    }, 1000);
                }
            });
        })).start();
    }

    public void getDeliveryMethods(@NonNull String sessionId
                                 , @Nullable String simType
                                 , IEkycApiHandler apiHandler
                                 , IDataListener listener) {
        apiHandler.onProgress();

        (new Thread(() -> {
            // simType may be null and is passed through unchanged.
            DataResult dataResult = DataAccess.getInstance().getEkyc3DeliveryMethodsNative(sessionId
                                                                                         , simType);

            handler.post(() -> {
                apiHandler.onEndProgress();

                // The payload check accepts any ArrayList. The element types are not verified
                // here, so the listener has to cast the elements itself.
                if (dataResult.failed()) {
                    apiHandler.onError(dataResult, Ekyc3DataHandler.class, "getDeliveryMethods");
                    listener.onError(dataResult);
                }
                else  if (!dataResult.hasValidData(ArrayList.class)) {
                    apiHandler.onDataError();
                    listener.onError();
                }
                else
                    listener.onSuccess(dataResult.getData());
            });
        })).start();
    }

    public void submitManualDetails(@NonNull String sessionId
                                  , @NonNull String fullName
                                  , @NonNull String contactNumber
                                  , @NonNull String email
                                  , IEkycApiHandler apiHandler
                                  , IDataListener listener) {
        apiHandler.onProgress();
        (new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().leadCreateEkycNumberNative(sessionId
                                                                                , null
                                                                                , fullName
                                                                                , contactNumber
                                                                                , email
                                                                                , true);

            // The order-session reset runs on the worker thread only after a successful lead
            // creation. Because it runs before the result is posted, that call has already
            // returned when onSuccess runs, and it is skipped entirely on failure.
            if (dataResult.succeeded())
                DataAccess.getInstance().resetEkyc3DeviceOrderSession(sessionId, false);

            handler.post(() -> {
                apiHandler.onEndProgress();

                if (dataResult.failed()) {
                    apiHandler.onError(dataResult, Ekyc3DataHandler.class, "submitManualDetails");
                    listener.onError(dataResult);
                }
                else
                    listener.onSuccess(null);
            });
        })).start();
    }

    public void validateOrder(@NonNull String cartId
                            , @NonNull String sumSubId
                            , @NonNull String number
                            , IEkycApiHandler apiHandler
                            , IDataListener listener) {
        apiHandler.onProgress();
        (new Thread(() -> {
            // Validation is keyed by cart id and number. Only failure is checked, and success
            // reports null to the listener.
            DataResult dataResult = DataAccess.getInstance().validateEkycOrderNative(cartId
                                                                                   , number
                                                                                   , true);

            handler.post(() -> {
                apiHandler.onEndProgress();

                if (dataResult.failed()) {
                    apiHandler.onError(dataResult, Ekyc3DataHandler.class, "validateOrder");
                    listener.onError(dataResult);
                }
                else
                    listener.onSuccess(null);
            });
        })).start();
    }

    public void loadOrderSummary(@NonNull String cartId
                               , SimDeliveryMethod deliveryMethod
                               , IEkycApiHandler apiHandler
                               , IDataListener dataListener) {
        apiHandler.onProgress();

        // When no delivery method is chosen this uses the same "esim" default as getCart. A valid
        // success payload is an Ekyc3OrderSummaryResult, passed on as an Object.
        String deliveryMethodNm = deliveryMethod==null?"esim":deliveryMethod.getName();
        (new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getEkyc3OrderSummaryNative(cartId
                                                                                      , deliveryMethodNm
                                                                                      , true);

            handler.post(() -> {
                apiHandler.onEndProgress();

                if (dataResult.failed()) {
                    apiHandler.onError(dataResult, Ekyc3DataHandler.class, "loadOrderSummary");
                    dataListener.onError(dataResult);
                }
                else  if (!dataResult.hasValidData(Ekyc3OrderSummaryResult.class)) {
                    apiHandler.onDataError();
                    dataListener.onError();
                }
                else
                    dataListener.onSuccess(dataResult.getData());
            });
        })).start();
    }

    public void submitPayment(@NonNull String cartId
                            , @NonNull String paymentMode
                            , @NonNull DeviceOrder deliveryDetails
                            , IEkycApiHandler apiHandler
                            , IDataListener dataListener) {
        apiHandler.onProgress();
        (new Thread(() -> {
            // This DeviceOrder overload passes no trailing flag, while the SimOrder overload below
            // adds true. Both share the same result handling.
            DataResult dataResult = DataAccess.getInstance().payEkyc3OrderNative(cartId, paymentMode
                                                                              ,deliveryDetails);

            handler.post(() -> {
                apiHandler.onEndProgress();
                // The expected payload type depends on paymentMode. "benefit_pay" or "stc_pay",
                // matched in any letter case, must yield a String, and any other mode must yield
                // an OrderPaymentResult. Example: "STC_PAY" matches and expects a String.
                if (dataResult.failed()) {
                    apiHandler.onError(dataResult, Ekyc3DataHandler.class, "submitPayment");
                    dataListener.onError(dataResult);
                }
                else if (!dataResult.hasValidData((paymentMode.equalsIgnoreCase("benefit_pay")|| paymentMode.equalsIgnoreCase("stc_pay"))?String.class:OrderPaymentResult.class)) {
                    apiHandler.onDataError();
                    dataListener.onError();
                }
                else
                    dataListener.onSuccess(dataResult.getData());
            });
        })).start();
    }

    /**
     * Java picks this overload or the DeviceOrder one from the static type of deliveryDetails. The
     * outcome handling is the same, including the payment-mode check on the payload type.
     */
    public void submitPayment(@NonNull String cartId
                            , @NonNull String paymentMode
                            , @NonNull SimOrder deliveryDetails
                            , IEkycApiHandler apiHandler
                            , IDataListener dataListener) {
        apiHandler.onProgress();
        (new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().payEkyc3OrderNative(cartId
                                                                              , paymentMode
                                                                              ,deliveryDetails
                                                                              , true);

            handler.post(() -> {
                apiHandler.onEndProgress();
                if (dataResult.failed()) {
                    apiHandler.onError(dataResult, Ekyc3DataHandler.class, "submitPayment");
                    dataListener.onError(dataResult);
                }
                else if (!dataResult.hasValidData((paymentMode.equalsIgnoreCase("benefit_pay")|| paymentMode.equalsIgnoreCase("stc_pay"))?String.class:OrderPaymentResult.class)) {
                    apiHandler.onDataError();
                    dataListener.onError();
                }
                else
                    dataListener.onSuccess(dataResult.getData());
            });
        })).start();
    }

    public void confirmBenefitPayPayment(@NonNull String cartId
                                       , @NonNull String transactionId
                                       , @NonNull String paymentMethod
                                       , int benefitPayFailed
                                       , @NonNull DeviceOrder deliveryDetails
                                       , IEkycApiHandler apiHandler
                                       , IDataListener dataListener) {
        apiHandler.onProgress();
        (new Thread(() -> {
            // The delivery details are flattened into separate values: method, building, road,
            // block, city, description, contact number and email. They are read on the worker
            // thread, not at the moment this method is called.
            DataResult dataResult = DataAccess.getInstance().confirmEkycOrderWithBenefitPayNative(cartId
                    , transactionId
                    , paymentMethod
                    , benefitPayFailed
                    , deliveryDetails.getDeliveryMethod()
                    , deliveryDetails.getDeliveryDetails().getBuilding()
                    , deliveryDetails.getDeliveryDetails().getRoad()
                    , deliveryDetails.getDeliveryDetails().getBlock()
                    , deliveryDetails.getDeliveryDetails().getCity()
                    , deliveryDetails.getDeliveryDetails().getDescription()
                    , deliveryDetails.getDeliveryDetails().getContactNumber()
                    , deliveryDetails.getDeliveryDetails().getEmail());

            handler.post(() -> {
                apiHandler.onEndProgress();
                // benefitPayFailed is forwarded as received. A valid answer must be an Integer,
                // which the listener receives as an Object.
                if (dataResult.failed()) {
                    apiHandler.onError(dataResult, Ekyc3DataHandler.class, "confirmBenefitPayPayment");
                    dataListener.onError(dataResult);
                }
                else if (!dataResult.hasValidData(Integer.class)) {
                    apiHandler.onDataError();
                    dataListener.onError();
                }
                else
                    dataListener.onSuccess(dataResult.getData());
            });
        })).start();
    }

    /**
     * Same flow as the DeviceOrder overload, chosen by the static type of deliveryDetails. Unlike
     * the submitPayment overloads, these two call the DataAccess method with the same argument
     * list.
     */
    public void confirmBenefitPayPayment(@NonNull String cartId
            , @NonNull String transactionId
            , @NonNull String paymentMethod
            , int benefitPayFailed
            , @NonNull SimOrder deliveryDetails
            , IEkycApiHandler apiHandler
            , IDataListener dataListener) {
        apiHandler.onProgress();
        (new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().confirmEkycOrderWithBenefitPayNative(cartId
                    , transactionId
                    , paymentMethod
                    , benefitPayFailed
                    , deliveryDetails.getDeliveryMethod()
                    , deliveryDetails.getDeliveryDetails().getBuilding()
                    , deliveryDetails.getDeliveryDetails().getRoad()
                    , deliveryDetails.getDeliveryDetails().getBlock()
                    , deliveryDetails.getDeliveryDetails().getCity()
                    , deliveryDetails.getDeliveryDetails().getDescription()
                    , deliveryDetails.getDeliveryDetails().getContactNumber()
                    , deliveryDetails.getDeliveryDetails().getEmail());

            handler.post(() -> {
                apiHandler.onEndProgress();
                if (dataResult.failed()) {
                    apiHandler.onError(dataResult, Ekyc3DataHandler.class, "confirmBenefitPayPayment");
                    dataListener.onError(dataResult);
                }
                else if (!dataResult.hasValidData(Integer.class)) {
                    apiHandler.onDataError();
                    dataListener.onError();
                }
                else
                    dataListener.onSuccess(dataResult.getData());
            });
        })).start();
    }

    //endregion



    //region Explicit Getters

    public String getPlanNumberCategory() {
        // Holds the value from the last successful getCart, or null while a cart load is pending,
        // after one fails, or when the cart had no plan.
        return planNumberCategory;
    }

    public String getPlanNumberCategoryDuration() {
        return planNumberCategoryDuration;
    }

    public String getPlanNumberCategoryId() {
        return planNumberCategoryId;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void clearPromoCodes() {
        // This is a local reset only, with no network call. A later successful getCart writes the
        // cart's values into these fields again.
        this.promoCode = null;
        this.promoCodeDiscount = BigDecimal.ZERO;
    }

    public void setPromoCode(String promoCode, BigDecimal discount) {
        // Sets both values as given, with no checks. A null discount is then returned by
        // getPromoCodeDiscount in place of ZERO.
        this.promoCode = promoCode;
        this.promoCodeDiscount = discount;
    }

    public BigDecimal getPromoCodeDiscount() {
        return promoCodeDiscount;
    }

    //endregion



    //region Interfaces

    public interface IDataListener {
        /**
         * onError(result) reports a failed request, and the argument-less onError reports a
         * payload of the wrong type. onSuccess receives the payload as an Object, or null from
         * calls such as addToCart, removeApc, submitManualDetails and validateOrder.
         */
        void onSuccess(Object data);
        void onError(DataResult result);
        void onError();
    }

    public interface IApplicantDataListener {
        void onDataRetrieved(Ekyc2SumSubInfo data);

        boolean onPreprocessError(DataResult dataResult);

        void onDataError();
    }

    public interface ISumSubTokenListener {
        /**
         * Called through handler by getSumSubToken with the user id first and the token second.
         * The progress indicator is still showing when it runs.
         */
        void onTokenRetrieved(String userId, String token);
        void onError(DataResult dataResult);
    }

    public interface IEkyc2DataListener {
        void onSuccess(Ekyc2Data data);
        void onError(DataResult result);
        void onError();
    }

    /**
     * onSuccess always receives this handler's own Ekyc3Data, so the object stays tied to the
     * cache: a later clearDevices, loadDevice or loadDevices call changes what the listener holds.
     */
    public interface IDevicesLoadListener {
        /**
         * categoryId echoes the requested category, or is null when none was requested.
         */
        void onSuccess(Ekyc3Data data, @Nullable String categoryId);
        void onError(DataResult result);
        void onError();
    }

    //endregion
}
