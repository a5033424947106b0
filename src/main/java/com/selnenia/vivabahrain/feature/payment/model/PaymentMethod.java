/*
 * Describes a payment option in the payment flow. It is either a bare type such as debit card or
 * wallet, built with the Type constructor, or a saved card parsed from JSON by one of the
 * factories, all of which set Type.SAVED. getTypeStr maps the type to a string key, and
 * getCardResID and getCardIconResID map a card brand to a drawable. The class is Parcelable so it
 * can pass between Android components, which means writeToParcel and the Parcel constructor must
 * keep one field order.
 */
package com.selnenia.vivabahrain.feature.payment.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class PaymentMethod implements Parcelable {
	/**
	 * Final, so it is assigned only in the two constructors and never changes afterwards.
	 */
	private final Type type;
	private String id = null;
	private String cardType = null;
	private String expiryDate = null;
	private boolean valid = false;
	private String lastFourDigit = null;
	private boolean expiringSoon = false;
	private boolean banAssociated = false;
	/**
	 * Set by callers after construction. It is not written to the parcel, so a copy rebuilt from a
	 * Parcel has null here.
	 */
	private String selectedTransactionId = null;

	public PaymentMethod(Type type) {
		this.type = type;
	}

	/**
	 * Auto-pay payloads use capitalised keys such as "CCId" and "LastFourDigits" and carry no
	 * validity key, so valid keeps its false default.
	 */
	public static PaymentMethod createObjectForAutoPay(JSONObject jObj)
			throws Exception {
		PaymentMethod pm = new PaymentMethod(Type.SAVED);

		pm.id = StcObject.readString(jObj, "CCId", true);
		pm.cardType = StcObject.readString(jObj, "CardType", true);
		pm.expiryDate = StcObject.readString(jObj, "ExpiryDate", true);
		pm.lastFourDigit = StcObject.readString(jObj, "LastFourDigits", true);

		return pm;
	}

	public static PaymentMethod createObject(JSONObject jObj) throws Exception {
		PaymentMethod pm = new PaymentMethod(Type.SAVED);

		pm.id = StcObject.readString(jObj, "row_id", true);
		pm.cardType = StcObject.readString(jObj, "card_type", true);
		pm.expiryDate = StcObject.readString(jObj, "expiry_date", true);
		pm.valid = StcObject.readBoolean(jObj, "is_valid", true);
		pm.lastFourDigit = StcObject.readString(jObj, "last_four_digits", true);

		return pm;
	}

	/**
	 * Takes the id from the caller instead of the "row_id" key; the other four reads match
	 * createObject(JSONObject).
	 */
	public static PaymentMethod createObject(JSONObject jObj, String paymentID)
			throws Exception {
		PaymentMethod pm = new PaymentMethod(Type.SAVED);

		pm.id = paymentID;
		pm.cardType = StcObject.readString(jObj, "card_type", true);
		pm.expiryDate = StcObject.readString(jObj, "expiry_date", true);
		pm.valid = StcObject.readBoolean(jObj, "is_valid", true);
		pm.lastFourDigit = StcObject.readString(jObj, "last_four_digits", true);

		return pm;
	}

	/**
	 * Reads the same keys as createObject plus "expiring_soon" and "ban_ssociated". Those two use
	 * flag false while all other reads here use true, and the second key is spelled as given.
	 */
	public static PaymentMethod createObjectForManage(JSONObject jObj)
			throws Exception {
		PaymentMethod pm = new PaymentMethod(Type.SAVED);

		pm.id = StcObject.readString(jObj, "row_id", true);
		pm.cardType = StcObject.readString(jObj, "card_type", true);
		pm.expiryDate = StcObject.readString(jObj, "expiry_date", true);
		pm.valid = StcObject.readBoolean(jObj, "is_valid", true);
		pm.lastFourDigit = StcObject.readString(jObj, "last_four_digits", true);
		pm.expiringSoon = StcObject.readBoolean(jObj, "expiring_soon", false);
		pm.banAssociated = StcObject.readBoolean(jObj, "ban_ssociated", false);

		return pm;
	}

	public static PaymentMethod createObjectForManage(JSONObject jObj,
                                                      String paymentID) throws Exception {
		PaymentMethod pm = new PaymentMethod(Type.SAVED);

		pm.id = paymentID;
		pm.cardType = StcObject.readString(jObj, "card_type", true);
		pm.expiryDate = StcObject.readString(jObj, "expiry_date", true);
		pm.valid = StcObject.readBoolean(jObj, "is_valid", true);
		pm.lastFourDigit = StcObject.readString(jObj, "last_four_digits", true);
		pm.expiringSoon = StcObject.readBoolean(jObj, "expiring_soon", false);
		pm.banAssociated = StcObject.readBoolean(jObj, "ban_ssociated", false);

		return pm;
	}

	public Type getType() {
		return type;
	}

	/**
	 * Each of the nine Type constants has its own case, so the initial "credit_card" stands only
	 * for a constant added without a case. Example: Type.CTP returns "click_to_pay".
	 */
	public String getTypeStr() {
		String typeStr = "credit_card";

		switch (type) {
			case CREDIT:
				typeStr = "credit_card";
				break;
			case DEBIT:
				typeStr = "debit_card";
				break;
			case SAVED:
				typeStr = "saved_cc";
				break;
			case BENEFITPAY:
				typeStr = "benefit_pay";
				break;
			case POSTPAID_BALANCE:
				typeStr = "postpaid_balance";
				break;
			case PREPAID_BALANCE:
				typeStr = "prepaid_balance";
				break;
			case STC_PAY:
				typeStr = "stc_pay";
				break;
			case CTP:
				typeStr = "click_to_pay";
				break;
			case SAMSUNG_PAY:
				typeStr = "samsung_pay";
				break;
		}

		return typeStr;
	}

	public boolean isValid() {
		return valid;
	}

	public String getCardType() {
		return cardType;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public String getLastFourDigit() {
		return lastFourDigit;
	}

	public boolean isBanAssociated() {
		return banAssociated;
	}

	public boolean isExpiringSoon() {
		return expiringSoon;
	}

	/**
	 * Lower-cases cardType and checks substrings in the order visa, master, amex or american, and
	 * the first hit wins. "MasterCard" becomes "mastercard", contains "master", and gives the
	 * master card icon; an unknown brand returns -1, so check for it before using the result as a
	 * resource. cardType must be non-null: an instance built only with the Type constructor throws
	 * NullPointerException here.
	 */
	public int getCardResID() {
		int resID = -1;

		String cardTypeLowerCase = cardType.toLowerCase();

		if (cardTypeLowerCase.contains("visa")) {
			resID = R.drawable.ic_payment_visa;
		} else if (cardTypeLowerCase.contains("master")) {
			resID = R.drawable.ic_payment_master_card;
		} else if (cardTypeLowerCase.contains("amex")
				|| cardTypeLowerCase.contains("american")) {
			resID = R.drawable.ic_payment_amex;
		}

		return resID;
	}

	/**
	 * Applies the same matching as getCardResID to a brand string supplied by the caller, so it
	 * needs no PaymentMethod instance. type must be non-null.
	 */
	public static int getCardIconResID(String type) {
		int resID = -1;

		String cardTypeLowerCase = type.toLowerCase();

		if (cardTypeLowerCase.contains("visa")) {
			resID = R.drawable.ic_payment_visa;
		} else if (cardTypeLowerCase.contains("master")) {
			resID = R.drawable.ic_payment_master_card;
		} else if (cardTypeLowerCase.contains("amex")
				|| cardTypeLowerCase.contains("american")) {
			resID = R.drawable.ic_payment_amex;
		}

		return resID;
	}

	public String getId() {
		return id;
	}

	public void setSelectedTransactionId(String selectedTransactionId) {
		this.selectedTransactionId = selectedTransactionId;
	}

	public String getSelectedTransactionId() {
		return this.selectedTransactionId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes in this order: id, type ordinal, cardType, expiryDate, valid, lastFourDigit,
	 * expiringSoon, banAssociated. Booleans go out as ints, 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		// Type is stored by ordinal, so SAVED is written as 2. Reordering or inserting Type
		// constants changes how parcels written before the change decode.
		dest.writeInt(type.ordinal());
		dest.writeString(cardType);
		dest.writeString(expiryDate);
		dest.writeInt(valid ? 1 : 0);
		dest.writeString(lastFourDigit);
		dest.writeInt(expiringSoon ? 1 : 0);
		dest.writeInt(banAssociated ? 1 : 0);
	}

	/**
	 * Reads back in exactly the writeToParcel order. A read out of place shifts every value after
	 * it, and a bad ordinal in Type.values() throws ArrayIndexOutOfBoundsException.
	 */
	public PaymentMethod(Parcel in) {
		id = in.readString();
		type = Type.values()[in.readInt()];
		cardType = in.readString();
		expiryDate = in.readString();
		valid = (in.readInt() == 1);
		lastFourDigit = in.readString();
		expiringSoon = (in.readInt() == 1);
		banAssociated = (in.readInt() == 1);
	}

	public static final Parcelable.Creator<PaymentMethod> CREATOR = new Parcelable.Creator<PaymentMethod>() {
		@Override
		public PaymentMethod createFromParcel(Parcel parcel) {
			return new PaymentMethod(parcel);
		}

		@Override
		public PaymentMethod[] newArray(int i) {
			return new PaymentMethod[i];
		}
	};

	/**
	 * Constant order is part of the parcel format through the ordinal, so new constants go at the
	 * end.
	 */
	public enum Type {
		CREDIT, DEBIT, SAVED, BENEFITPAY, POSTPAID_BALANCE, PREPAID_BALANCE, STC_PAY, CTP, SAMSUNG_PAY
	}
}
