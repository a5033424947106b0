/*
 * Holds one guest gift card order so it can be passed between Android components as a Parcelable:
 * its card, price, email, one-time code, trust and subscription flags, and payment methods. The
 * Parcel constructor and writeToParcel must read and write the same fields in the same order.
 * CREATOR hands each incoming Parcel to that constructor.
 */
package com.selnenia.vivabahrain.feature.digitalgiftcards.guest.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;

import java.util.ArrayList;

public class DgcOrder implements Parcelable {
    private String selectedCardCategoryId;
    private String cardName;
    private String cardId;
    private String email;
    private String cardValue;
    private String cardStore;
    private double cardPrice = 0;
    private boolean isSubscription = false;
    private boolean isTrusted = false;
    /**
     * Stays null until it is set; writeList and readArrayList carry it through the Parcel, using
     * PaymentMethod's class loader to rebuild the elements.
     */
    private ArrayList<PaymentMethod> paymentMethods = null;
    private String otp;

    public DgcOrder() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them: category id, name, card id,
     * payment methods, email, otp, price, subscription flag, value, store, trusted flag. A new
     * field must go at the same position in both methods, or every later field is read from the
     * wrong bytes.
     */
    public DgcOrder(final Parcel in){
        selectedCardCategoryId = in.readString();
        cardName = in.readString();
        cardId = in.readString();
        paymentMethods = in.readArrayList(PaymentMethod.class.getClassLoader());
        email = in.readString();
        otp = in.readString();
        cardPrice = in.readDouble();
        // Booleans travel as ints: 1 means true and any other value means false, so a written 0
        // restores false.
        isSubscription = in.readInt() == 1;
        cardValue = in.readString();
        cardStore = in.readString();
        isTrusted = in.readInt() == 1;
    }

    /**
     * Android uses this static field to rebuild DgcOrder objects; newArray only allocates an empty
     * array of the given size.
     */
    public static final Creator<DgcOrder> CREATOR = new Creator<DgcOrder>() {
        @Override
        public DgcOrder createFromParcel(final Parcel in) {
            return new DgcOrder(in);
        }

        @Override
        public DgcOrder[] newArray(final int size) {
            return new DgcOrder[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(selectedCardCategoryId);
        dest.writeString(cardName);
        dest.writeString(cardId);
        dest.writeList(paymentMethods);
        dest.writeString(email);
        dest.writeString(otp);
        // Written as a raw double, so a price of 2.5 comes back as exactly 2.5.
        dest.writeDouble(cardPrice);
        dest.writeInt(isSubscription ? 1 : 0);
        dest.writeString(cardValue);
        dest.writeString(cardStore);
        dest.writeInt(isTrusted ? 1 : 0);
    }

    public String getCardStore() {
        return cardStore;
    }

    public boolean isTrusted() {
        return isTrusted;
    }

    public String getCardName() {
        return cardName;
    }

    public String getSelectedCardCategoryId() {
        return selectedCardCategoryId;
    }

    public ArrayList<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public String getCardId() {
        return cardId;
    }

    public String getEmail() {
        return email;
    }

    public String getOtp() {
        return otp;
    }

    public String getCardValue() {
        return cardValue;
    }

    public boolean isSubscription() {
        return isSubscription;
    }

    public double getCardPrice() {
        return cardPrice;
    }

    public void setTrusted(boolean trusted) {
        isTrusted = trusted;
    }

    public void setCardStore(String cardStore) {
        this.cardStore = cardStore;
    }

    public void setCardPrice(double cardPrice) {
        this.cardPrice = cardPrice;
    }

    public void setCardValue(String cardValue) {
        this.cardValue = cardValue;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public void setSelectedCardCategoryId(String selectedCardCategoryId) {
        this.selectedCardCategoryId = selectedCardCategoryId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPaymentMethods(ArrayList<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    public void setSubscription(boolean subscription) {
        isSubscription = subscription;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }
}
