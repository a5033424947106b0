/*
 * Holds one subscriber line offered for payment, copying twenty-one keys of a JSON object into
 * string fields through createObject. All values stay strings exactly as read, including the
 * flags, credit limit and activation date, so callers do any conversion. getMsisdnStripped is the
 * only getter that derives a value: it passes the stored number through
 * Environment.removeCodeFromMsisdn.
 */
package com.selnenia.vivabahrain.feature.payment.model;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class PaymentLine extends StcObject {
	private String msisdn = null;
	private String accountId = null;
	private String parentAccountNumber = null;
	private String parentAccountID = null;
	private String accountNumber = null;
	private String accountStatus = null;
	private String creditLimit = null;
	private String serviceType = null;
	private String productPartNumber = null;
	private String primaryFlag = null;
	private String sharedBBFlag = null;
	private String primarySANFlag = null;
	private String STCServiceProfileType = null;
	private String openSR = null;
	private String billProfilePaymentMethod = null;
	private String portalAdmin = null;
	private String activationDate = null;
	/**
	 * Two fields keep capitalised names; their getters are getPaymentMsisdn and getNickname.
	 */
	private String PaymentMsisdn = null;
	private String Nickname = null;
	private String suspensionReason = null;
	private String signature = null;

	/**
	 * Every read passes false as the flag. Keys must match the payload's casing exactly:
	 * upper-case "MSISDN" feeds msisdn, while "Payment_MSISDN" feeds the separate PaymentMsisdn
	 * field.
	 */
	public static PaymentLine createObject(JSONObject jObj)
			throws Exception {
		PaymentLine paymentLine = new PaymentLine();

		paymentLine.msisdn = readString(jObj, "MSISDN", false);
		paymentLine.accountId = readString(jObj, "accountId", false);
		paymentLine.parentAccountNumber = readString(jObj, "parentAccountNumber", false);
		paymentLine.parentAccountID = readString(jObj, "parentAccountID", false);
		paymentLine.accountNumber = readString(jObj, "accountNumber", false);
		paymentLine.accountStatus = readString(jObj, "accountStatus", false);
		paymentLine.creditLimit = readString(jObj, "creditLimit", false);
		paymentLine.serviceType = readString(jObj, "serviceType", false);
		paymentLine.productPartNumber = readString(jObj, "productPartNumber", false);
		paymentLine.primaryFlag = readString(jObj, "primaryFlag", false);
		paymentLine.sharedBBFlag = readString(jObj, "sharedBBFlag", false);
		paymentLine.primarySANFlag = readString(jObj, "primarySANFlag", false);
		paymentLine.STCServiceProfileType = readString(jObj, "STCServiceProfileType", false);
		paymentLine.openSR = readString(jObj, "openSR", false);
		paymentLine.billProfilePaymentMethod = readString(jObj, "billProfilePaymentMethod", false);
		paymentLine.portalAdmin = readString(jObj, "portalAdmin", false);
		paymentLine.activationDate = readString(jObj, "activationDate", false);
		// Key spelled with an underscore, unlike the camel-case keys around it.
		paymentLine.PaymentMsisdn = readString(jObj, "Payment_MSISDN", false);
		paymentLine.Nickname = readString(jObj, "Nickname", false);
		paymentLine.suspensionReason = readString(jObj, "suspensionReason", false);
		paymentLine.signature = readString(jObj, "signature", false);

		return paymentLine;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getParentAccountNumber() {
		return parentAccountNumber;
	}

	public String getParentAccountID() {
		return parentAccountID;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getAccountStatus() {
		return accountStatus;
	}

	public String getCreditLimit() {
		return creditLimit;
	}

	public String getServiceType() {
		return serviceType;
	}

	public String getProductPartNumber() {
		return productPartNumber;
	}

	public String getPrimaryFlag() {
		return primaryFlag;
	}

	public String getSharedBBFlag() {
		return sharedBBFlag;
	}

	public String getPrimarySANFlag() {
		return primarySANFlag;
	}

	public String getSTCServiceProfileType() {
		return STCServiceProfileType;
	}

	public String getOpenSR() {
		return openSR;
	}

	public String getBillProfilePaymentMethod() {
		return billProfilePaymentMethod;
	}

	public String getPortalAdmin() {
		return portalAdmin;
	}

	public String getActivationDate() {
		return activationDate;
	}

	public String getPaymentMsisdn() {
		return PaymentMsisdn;
	}

	public String getNickname() {
		return Nickname;
	}

	public String getSuspensionReason() {
		return suspensionReason;
	}

	public String getSignature() {
		return signature;
	}

	/**
	 * Computed on each call rather than stored, so it always reflects the current msisdn. What
	 * gets removed is decided by Environment.removeCodeFromMsisdn, and a null msisdn is passed to
	 * it as is.
	 */
	public String getMsisdnStripped() {
		return Environment.removeCodeFromMsisdn(msisdn);
	}
}
