/*
 * Holds one billing account parsed from a server JSON object, with the amounts kept as the raw
 * strings read from it. The static createObject factory fills every field in one pass, reading
 * top-level keys plus a nested "detail" object into the detail-prefixed fields. The getters only
 * return what was stored, and no method here changes a field after createObject returns.
 */
package com.selnenia.vivabahrain.feature.payment.model;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class BillingAccount extends StcObject {
	protected String msisdn = null;
	protected String servicePlan = null;
	protected String servicePlanCategory = null;
	/**
	 * Amounts are kept as text exactly as read, with no numeric parsing, so callers convert them
	 * and handle a null themselves.
	 */
	protected String outstandingAmount = null;
	protected String unbilledAmount = null;
	protected String billedAmount = null;
	protected String status = null;
	protected String ban = null;
	protected String fullAmount = null;

	protected String detailMsisdn = null;
	protected String detailBilledAmount = null;
	protected String detailOpenBillDue = null;
	protected String detailPendingBillDue = null;
	protected String detailBanAccountNumber = null;
	protected String detailBilledAmountDue = null;
	protected String detailBillDueDate = null;

	protected String paymentAmount = null;
	protected String billedAmountDue = null;
	protected String billDueDate = null;

	/**
	 * The -1 defaults survive only on an instance built with the plain constructor, because
	 * createObject always overwrites both doubles with the result of readDouble.
	 */
	protected double unbilledAmountWithVat = -1;
	protected double unBilledAndBilled = -1;

	/**
	 * Any exception from the read helpers propagates through the throws clause, so a caller never
	 * receives a partly filled account.
	 */
	public static BillingAccount createObject(JSONObject jObj) throws Exception {
		BillingAccount account = new BillingAccount();

		account.msisdn = readString(jObj, "msisdn", false);
		account.servicePlan = readString(jObj, "service_plan", false);
		account.servicePlanCategory = readString(jObj, "servicePlanCategory", false);
		account.outstandingAmount = readString(jObj, "outstanding_amount", false);
		account.unbilledAmount = readString(jObj, "unbilled_amount", false);
		account.billedAmount = readString(jObj, "billed_amount", false);
		account.status = readString(jObj, "status", false);
		account.ban = readString(jObj, "BAN", false);
		account.fullAmount = readString(jObj, "_full_amount", false);

		// Unlike every other read here, the "detail" object is read with the flag true and then
		// cast to JSONObject. The seven detail fields below are read from it, not from jObj.
		JSONObject detailJsonObj = (JSONObject) readObject(jObj, "detail", true);
		account.detailMsisdn = readString(detailJsonObj, "MSISDN", false);
		account.detailBilledAmount = readString(detailJsonObj, "billedAmount", false);
		account.detailOpenBillDue = readString(detailJsonObj, "OPENBILL_DUE", false);
		account.detailPendingBillDue = readString(detailJsonObj, "PENDINGBILL_DUE", false);
		account.detailBanAccountNumber = readString(detailJsonObj, "BANAccountNumber", false);
		account.detailBilledAmountDue = readString(detailJsonObj, "billedAmountDue", false);
		account.detailBillDueDate = readString(detailJsonObj, "BillDueDate", false);

		account.paymentAmount = readString(jObj, "_payment_amount", false);
		// "billedAmountDue" and "BillDueDate" are read here from the top level and also above from
		// the detail object, into separate fields, so the two pairs can hold different values.
		account.billedAmountDue = readString(jObj, "billedAmountDue", false);
		account.billDueDate = readString(jObj, "BillDueDate", false);
		// The only two numeric reads use readDouble, so these getters return doubles while every
		// other getter returns a string.
		account.unbilledAmountWithVat = readDouble(jObj, "unbilled_amount_with_vat", false);
		account.unBilledAndBilled = readDouble(jObj, "unbilled_and_billed", false);

		return account;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public String getServicePlan() {
		return servicePlan;
	}

	public String getServicePlanCategory() {
		return servicePlanCategory;
	}

	public String getOutstandingAmount() {
		return outstandingAmount;
	}

	public String getUnbilledAmount() {
		return unbilledAmount;
	}

	public String getBilledAmount() {
		return billedAmount;
	}

	public String getStatus() {
		return status;
	}

	public String getBan() {
		return ban;
	}

	public String getFullAmount() {
		return fullAmount;
	}

	public String getDetailMsisdn() {
		return detailMsisdn;
	}

	public String getDetailBilledAmount() {
		return detailBilledAmount;
	}

	public String getDetailOpenBillDue() {
		return detailOpenBillDue;
	}

	public String getDetailPendingBillDue() {
		return detailPendingBillDue;
	}

	public String getDetailBanAccountNumber() {
		return detailBanAccountNumber;
	}

	public String getDetailBilledAmountDue() {
		return detailBilledAmountDue;
	}

	public String getDetailBillDueDate() {
		return detailBillDueDate;
	}

	public String getPaymentAmount() {
		return paymentAmount;
	}

	public String getBilledAmountDue() {
		return billedAmountDue;
	}

	public String getBillDueDate() {
		return billDueDate;
	}

	public double getUnbilledAmountWithVat() {
		return unbilledAmountWithVat;
	}

	public double getUnBilledAndBilled() {
		return unBilledAndBilled;
	}
}
