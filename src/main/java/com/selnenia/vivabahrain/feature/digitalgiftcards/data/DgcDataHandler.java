/*
 * Process-wide singleton that runs digital gift card requests through DataAccess on a background
 * thread and delivers each outcome on the main looper to an error or success listener. A
 * successful catalogue load is cached in a map under a package key, which is the line passed or
 * the current username when it is null, and the load's lines list is kept as well. The getters
 * read from that cache and return a new empty list when nothing is stored for the key. Detail,
 * payment and OTP calls cache nothing and pass their parsed result straight to the listener.
 * disposeInstance drops the cache and the singleton, so the next getInstance starts empty.
 */
package com.selnenia.vivabahrain.feature.digitalgiftcards.data;

import android.os.Handler;
import android.os.Looper;

import com.selnenia.vivabahrain.DataHandlerErrorListener;
import com.selnenia.vivabahrain.DataHandlerSuccessListener;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.ErrorInfo;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCard;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCardCategory;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCardDetails;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCardsRow;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class DgcDataHandler {

    /**
     * Created lazily by getInstance and set back to null by disposeInstance.
     */
    private static DgcDataHandler instance = null;
    /**
     * Lines from the most recent successful load, whatever its key. Each load overwrites it, and
     * it stays null until the first success.
     */
    private ArrayList<StcLine> lines = null;
    /**
     * Parsed catalogue per package key. disposeInstance sets it to null, which the load callback
     * checks before writing.
     */
    private HashMap<String, ParseProvider.DigitalGiftCardsResult> mapDgcResults = new HashMap<>();

    /**
     * After disposeInstance this builds a fresh instance with no lines and an empty map.
     */
    public static DgcDataHandler getInstance(){
        if (instance == null){
            instance = new DgcDataHandler();
        }
        return instance;
    }

    /**
     * The lines list is cleared before the reference is dropped. getLines hands out that same list
     * object, so any caller still holding it sees it empty.
     */
    public static void disposeInstance(){
        if (instance == null) {
            return;
        }
        if (instance.lines != null) {
            instance.lines.clear();
        }
        instance.lines = null;
        instance.mapDgcResults.clear();
        instance.mapDgcResults = null;
        instance = null;
    }

    // -- GET GIFT CARDS DATA
    public void loadDigitalGiftCards(String line, DataHandlerErrorListener errorListener, DataHandlerSuccessListener<Void> listener){
        // Bound to the main looper, so listeners run on the UI thread whichever thread called this
        // method.
        Handler handler = new Handler(Looper.getMainLooper());
        // Each call starts its own thread with no queueing. When loads for different lines
        // overlap, the one that finishes last sets lines.
        new Thread(() -> {
            DataResult result;
            // A logged-in profile selects the DataAccess overload that takes the extra true flag.
            if (DataAccess.getInstance().getCurrentProfile().isLoggedIn())
                result = DataAccess.getInstance().getDigitalGiftCards(line, true);
            else
                result = DataAccess.getInstance().getDigitalGiftCards(line);
            handler.post(() -> {
                // A failed result reports Environment's error info. A result whose data is not a
                // DigitalGiftCardsResult reports the generic error. Only the remaining case
                // touches the cache.
                if (result.failed()) {
                    errorListener.onDataResultError(result, Environment.getDataResultErrorInfo(result), DgcDataHandler.class, "loadDigitalGiftCards");
                } else if (!result.hasValidData(ParseProvider.DigitalGiftCardsResult.class)) {
                    errorListener.onDataResultError(result, new ErrorInfo(null, R.string.err_generic), DgcDataHandler.class, "loadDigitalGiftCards");
                } else {
                    // Success
                    lines = ((ParseProvider.DigitalGiftCardsResult) result.getData()).lines;

                    // The key must match the getters' fallback for a null packageId. A null line
                    // is stored under the current username, which is read when the result arrives,
                    // not when the request was sent.
                    // The map is null when this instance was disposed while the request ran.
                    if (mapDgcResults != null) {
                        mapDgcResults.remove(line == null ? DataAccess.getInstance().getCurrentProfile().getUsername() : line);
                        // Example: for a profile with username U, loadDigitalGiftCards(null, ...)
                        // stores the result under U, and a later getCategories(null) resolves to U
                        // and finds it.
                        mapDgcResults.put(line == null ? DataAccess.getInstance().getCurrentProfile().getUsername() : line, (ParseProvider.DigitalGiftCardsResult) result.getData());
                    }

                    // The success callback carries no data. Callers read the cached catalogue
                    // through the getters afterwards.
                    listener.onSuccess(null, "loadDigitalGiftCards");
                }
            });
        }).start();
    }

    // -- GET GIFT CARD DETAILS
    public void getDigitalGiftCardDetails(String msisdn, String cardId, DataHandlerErrorListener errorListener, DataHandlerSuccessListener<DigitalGiftCardDetails> listener){
        // Same thread and handler pattern as the catalogue load, but the details are only passed
        // to the listener and never stored.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            DataResult result;
            if (DataAccess.getInstance().getCurrentProfile().isLoggedIn())
                result = DataAccess.getInstance().getDigitalGiftCardDetails(msisdn, cardId, true);
            else
                result = DataAccess.getInstance().getDigitalGiftCardDetails(msisdn, cardId);
            handler.post(() -> {
                if (result.failed()) {
                    errorListener.onDataResultError(result, Environment.getDataResultErrorInfo(result), DgcDataHandler.class, "getDigitalGiftCardDetails");
                } else if (!result.hasValidData(DigitalGiftCardDetails.class)) {
                    errorListener.onDataResultError(result, new ErrorInfo(null, R.string.err_generic), DgcDataHandler.class, "getDigitalGiftCardDetails");
                } else {
                    // Success
                    listener.onSuccess((DigitalGiftCardDetails) result.getData(), "getDigitalGiftCardDetails");
                }
            });
        }).start();
    }

    // -- SUBMIT PAYMENT FOR GIFT CARD (new card, with amount)
    public void payDigitalGiftCardWithNewCard(String msisdn, String cardId, PaymentMethod paymentMethod, int amount, DataHandlerErrorListener errorListener, DataHandlerSuccessListener<ParseProvider.PaymentNewCardResult> listener){
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // Passes a null saved card and the given amount, always with the true flag. Success
            // must parse as PaymentNewCardResult.
            DataResult result = DataAccess.getInstance().submitDigitalGiftCardPayment(msisdn, cardId, paymentMethod.getTypeStr(), null, amount, true);
            handler.post(() -> {
                if (result.failed()){
                    errorListener.onDataResultError(result, Environment.getDataResultErrorInfo(result), DgcDataHandler.class, "payDigitalGiftCardWithNewCard");
                } else if (!result.hasValidData(ParseProvider.PaymentNewCardResult.class)){
                    errorListener.onDataResultError(result, new ErrorInfo(null, R.string.err_generic), DgcDataHandler.class, "payDigitalGiftCardWithNewCard");
                } else {
                    // Success
                    listener.onSuccess((ParseProvider.PaymentNewCardResult) result.getData(), "payDigitalGiftCardWithNewCard");
                }
            });
        }).start();
    }

    // -- SUBMIT PAYMENT FOR GIFT CARD (new card, with card number)
    public void payDigitalGiftCardWithNewCard(String email, String otp, String cardId, PaymentMethod paymentMethod, DataHandlerErrorListener errorListener, DataHandlerSuccessListener<ParseProvider.PaymentNewCardResult> listener){
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // This overload takes the card id directly and has no logged-in flag.
            DataResult result = DataAccess.getInstance().submitDigitalGiftCardPayment(email, otp, cardId, paymentMethod.getTypeStr());
            // Uses the same two-stage check as the other overload, so both report the same method
            // name to the listeners.
            handler.post(() -> {
                if (result.failed()){
                    errorListener.onDataResultError(result, Environment.getDataResultErrorInfo(result), DgcDataHandler.class, "payDigitalGiftCardWithNewCard");
                } else if (!result.hasValidData(ParseProvider.PaymentNewCardResult.class)){
                    errorListener.onDataResultError(result, new ErrorInfo(null, R.string.err_generic), DgcDataHandler.class, "payDigitalGiftCardWithNewCard");
                } else {
                    // Success
                    listener.onSuccess((ParseProvider.PaymentNewCardResult) result.getData(), "payDigitalGiftCardWithNewCard");
                }
            });
        }).start();
    }

    // -- SUBMIT PAYMENT FOR GIFT CARD (balance)
    public void payDigitalGiftCardWithBalance(String msisdn, String cardId, PaymentMethod paymentMethod, DataHandlerErrorListener errorListener, DataHandlerSuccessListener<ParseProvider.DigitalGiftCardPaymentResult> listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // A zero amount and a null saved card distinguish this request from the new-card and
            // saved-card payments.
            DataResult result = DataAccess.getInstance().submitDigitalGiftCardPayment(msisdn, cardId, paymentMethod.getTypeStr(), null, 0, true);
            handler.post(() -> {
                if (result.failed()) {
                    errorListener.onDataResultError(result, Environment.getDataResultErrorInfo(result), DgcDataHandler.class, "payDigitalGiftCardWithBalance");
                } else if (!result.hasValidData(ParseProvider.DigitalGiftCardPaymentResult.class)) {
                    errorListener.onDataResultError(result, new ErrorInfo(null, R.string.err_generic), DgcDataHandler.class, "payDigitalGiftCardWithBalance");
                } else {
                    // Success
                    listener.onSuccess((ParseProvider.DigitalGiftCardPaymentResult) result.getData(), "payDigitalGiftCardWithBalance");
                }
            });
        }).start();
    }

    // -- SUBMIT PAYMENT FOR GIFT CARD (saved card)
    public void payDigitalGiftCardWithSavedCard(String msisdn, String cardId, PaymentMethod paymentMethod, String savedCard, DataHandlerErrorListener errorListener, DataHandlerSuccessListener<ParseProvider.DigitalGiftCardPaymentResult> listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // Sends the saved card with amount zero; otherwise the call matches the balance
            // payment.
            DataResult result = DataAccess.getInstance().submitDigitalGiftCardPayment(msisdn, cardId, paymentMethod.getTypeStr(), savedCard, 0, true);
            handler.post(() -> {
                if (result.failed()) {
                    errorListener.onDataResultError(result, Environment.getDataResultErrorInfo(result), DgcDataHandler.class, "payDigitalGiftCardWithSavedCard");
                } else if (!result.hasValidData(ParseProvider.DigitalGiftCardPaymentResult.class)) {
                    errorListener.onDataResultError(result, new ErrorInfo(null, R.string.err_generic), DgcDataHandler.class, "payDigitalGiftCardWithSavedCard");
                } else {
                    // Success
                    listener.onSuccess((ParseProvider.DigitalGiftCardPaymentResult) result.getData(), "payDigitalGiftCardWithSavedCard");
                }
            });
        }).start();
    }

    // -- S E N D   O T P   F O R   D I G I T A L   C A R D S
    public void sendDigitalGiftCardsOtp(String email, DataHandlerErrorListener errorListener, DataHandlerSuccessListener<Void> listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().sendDigitalGiftCardOtp(email);
            handler.post(() -> {
                // Only failure is checked here. No data type is validated, and success carries
                // null.
                if (result.failed()) {
                    errorListener.onDataResultError(result, Environment.getDataResultErrorInfo(result), DgcDataHandler.class, "sendDigitalGiftCardsOtp");
                } else {
                    listener.onSuccess(null, "sendDigitalGiftCardsOtp");
                }
            });
        }).start();
    }

    // -- V E R I F Y   O T P   F O R   D I G I T A L   C A R D S
    public void verifyDigitalGiftCardsOtp(String email, String otp, DataHandlerErrorListener errorListener, DataHandlerSuccessListener<Void> listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // Like sending the OTP, success here only means the request did not fail; nothing is
            // parsed or kept.
            DataResult result = DataAccess.getInstance().verifyDigitalGiftCardOtp(email, otp);
            handler.post(() -> {
                if (result.failed()) {
                    errorListener.onDataResultError(result, Environment.getDataResultErrorInfo(result), DgcDataHandler.class, "verifyDigitalGiftCardsOtp");
                } else {
                    listener.onSuccess(null, "verifyDigitalGiftCardsOtp");
                }
            });
        }).start();
    }

    // -- LINES DATA
    public ArrayList<StcLine> getLines() {
        // Returns the cached list itself, not a copy, so changes a caller makes to it show in
        // later calls. The result is a new empty list before any successful load or after
        // disposal.
        return lines == null ? new ArrayList<>() : lines;
    }

    // -- Categories DATA
    public ArrayList<DigitalGiftCardCategory> getCategories(String packageId) {
        // The null fallback uses the current username, which is the same key the load uses for a
        // null line.
        if (packageId == null) {
            packageId = DataAccess.getInstance().getCurrentProfile().getUsername();
        }
        // Returns the cached list itself. requireNonNull throws if the key is present but maps to
        // null.
        return mapDgcResults.containsKey(packageId) ? Objects.requireNonNull(mapDgcResults.get(packageId)).cardCategories : new ArrayList<>();
    }

    // -- AllCards DATA
    public ArrayList<DigitalGiftCard> getAllCards(String packageId) {
        if (packageId == null) {
            packageId = DataAccess.getInstance().getCurrentProfile().getUsername();
        }
        // Same lookup as getCategories, returning the result's flat card list.
        return mapDgcResults.containsKey(packageId) ? Objects.requireNonNull(mapDgcResults.get(packageId)).allCards : new ArrayList<>();
    }

    // -- AllCardsRows DATA
    public ArrayList<DigitalGiftCardsRow> getAllCardsRows(String packageId) {
        if (packageId == null) {
            packageId = DataAccess.getInstance().getCurrentProfile().getUsername();
        }
        // Same lookup, returning the cards already grouped into rows.
        return mapDgcResults.containsKey(packageId) ? Objects.requireNonNull(mapDgcResults.get(packageId)).allCardsRows : new ArrayList<>();
    }

    // -- GET CARDS by category
    public ArrayList<DigitalGiftCard> getCategoryCards(String packageId, String categoryId) {
        if (packageId == null) {
            packageId = DataAccess.getInstance().getCurrentProfile().getUsername();
        }
        // categoryId must not be null, since equalsIgnoreCase is called on it. The "-1" case
        // delegates with the already resolved key.
        if (categoryId.equalsIgnoreCase("-1")) { // categoryID == -1 == all Cards
            return getAllCards(packageId);
        }
        ParseProvider.DigitalGiftCardsResult packageData = mapDgcResults.containsKey(packageId) ? mapDgcResults.get(packageId) : null;
        if (packageData != null) {
            // Linear scan in which the first category whose id matches ignoring case wins; for
            // example "ab" matches a category with id "AB".
            for (DigitalGiftCardCategory category : packageData.cardCategories) {
                if (category.getId().equalsIgnoreCase(categoryId)) {
                    return category.getCards();
                }
            }
        }
        // An unknown package key or an unmatched category id both end here with an empty list.
        return new ArrayList<>();
    }

    // -- GET CARDS ROWS by category
    public ArrayList<DigitalGiftCardsRow> getCategoryCardsRows(String packageId, String categoryId) {
        if (packageId == null) {
            packageId = DataAccess.getInstance().getCurrentProfile().getUsername();
        }
        // Mirrors getCategoryCards but returns row groupings, and "-1" delegates to
        // getAllCardsRows.
        if (categoryId.equalsIgnoreCase("-1")) { // categoryID == -1 == all Cards
            return getAllCardsRows(packageId);
        }
        ParseProvider.DigitalGiftCardsResult packageData = mapDgcResults.containsKey(packageId) ? mapDgcResults.get(packageId) : null;
        if (packageData != null) {
            for (DigitalGiftCardCategory category : packageData.cardCategories) {
                if (category.getId().equalsIgnoreCase(categoryId)) {
                    // Returns the category's own row list, so the same sharing as the other
                    // getters applies.
                    return category.getCardsRows();
                }
            }
        }
        return new ArrayList<>();
    }
}
