/*
 * Declares what eKYC step screens may ask of their host activity: checking and advancing the
 * current step, starting data operations, ending the process, and reading lists of plans, SIM card
 * types and delivery methods. Operations report back through the nested listener interfaces rather
 * than through return values. Nearly all of them also take the class of the calling step.
 */
package com.selnenia.vivabahrain.feature.ekyc;

import com.selnenia.vivabahrain.feature.ekyc.model.DeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;
import com.selnenia.vivabahrain.feature.ekyc.model.Plan;
import com.selnenia.vivabahrain.feature.ekyc.model.SimCardType;

import java.util.ArrayList;
import java.util.HashMap;

public interface IEkycActivity {

    <T> boolean matchCurrentFragmentClass(Class<T> clazz);

    <T> void moveForward(Class<T> callerClass, Object... params);

    <T> void getSumSubToken(Class<T> callerClass, Order.InformationType informationType, ISumSubTokenListener sumSubTokenListener);
    <T> void getApplicantData(Class<T> callerClass, IApplicantDataListener iApplicantDataListener);
    <T> void loadOtherNumbers(Class<T> callerClass, String iccid, IOtherNumbersListener iOtherNumbersListener);
    /**
     * The only listener-based operation here that takes no caller class.
     */
    void loadRecommendedNumber(IRecommendedNumberListener iRecommendedNumberListener);
    <T> void reserveNumbers(Class<T> callerClass, String numbers, IResultListener iResultListener);

    <T> void submitManualDetails(Class<T> callerClass, String fullName, String contactNumber, String email, IResultListener iResultListener);
    <T> void getCustomerAddress(Class<T> callerClass, ICustomerAddressListener iCustomerAddressListener);

    <T> void sendSmsOTP(Class<T> callerClass, String mobileNumber, ISendOTPListener iSendOTPListener);
    <T> void sendEmailOTP(Class<T> callerClass, String emailAddress, ISendOTPListener iSendOTPListener);
    <T> void getOrderSummary(final Class<T> callerClass, final IResultListener iResultListener);
    <T> void validateOrder(final Class<T> callerClass, final IResultListener iResultListener);
    <T> void submitPayment(final Class<T> callerClass, final String cardSubType);

    void endProcess();

    boolean isVoiceSimAvailable();
    boolean isDataSimAvailable();
    ArrayList<DeliveryMethod> getDeliveryMethods();
    ArrayList<Plan> getPlans();
    ArrayList<SimCardType> getSimCardTypes();

    /**
     * Has a success callback only, so a failure cannot be reported through this listener.
     */
    interface IResultListener {
        void onSuccess();
    }

    interface IOtherNumbersListener {
        /**
         * Results arrive as lists grouped under String keys, and onDoneLoading is a separate
         * signal from the data itself.
         */
        void onNumbersReturned(HashMap<String, ArrayList<String>> numbers);
        void onDoneLoading();
    }

    interface IRecommendedNumberListener {
        void onNumberReturned(String number);
    }

    /**
     * Carries a token together with a user id, plus separate error and success outcomes.
     */
    interface ISumSubTokenListener {
        void onTokenRetrieved(String token, String userId);
        void onSumSubError();
        void onSumSubSuccess();
    }

    interface IApplicantDataListener {
        void onDataRetrieved(String fullName, String birthDate, String nationality, String idNumber, String idExpiry);
        void onDataError();
    }

    interface ICustomerAddressListener {
        void onAddressRetrieved(String country, String house, String floor, String road, String block, String city, String contactNumber, String email);
        /**
         * Besides the address fields, a listener must handle two distinct non-data outcomes.
         */
        void onNotAvailable();
        void onDataError();
    }

    interface ISendOTPListener {
        void onSuccess();
        void onFailed();
        /**
         * Has three callbacks, with onLoading alongside success and failure.
         */
        void onLoading();
    }
}
