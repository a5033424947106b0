/*
 * Holds one line's balance record parsed from a JSON object. createObject copies four string
 * fields (msisdn, service_package, balance, expiry) through the inherited readString helper, and
 * the getters return them unchanged, except getMsisdnStripped, which passes the stored number
 * through Environment.removeCodeFromMsisdn.
 */
package com.selnenia.vivabahrain.feature.recharge.model;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class AccountBalance extends StcObject {

    private String msisdn = null;
    private String servicePackage = null;
    private String balance = null;
    private String expiry = null;

    public static AccountBalance createObject(JSONObject _jObj) throws Exception {

        AccountBalance vo = new AccountBalance();

        vo.msisdn = readString(_jObj, "msisdn", true);
        vo.servicePackage = readString(_jObj, "service_package", true);
        vo.balance = readString(_jObj, "balance", false);
        vo.expiry = readString(_jObj, "expiry", false);

        return vo;
    }

    public String getServicePackage() {
        return servicePackage;
    }

    public String getBalance() {
        return balance;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getMsisdn() {
        return msisdn;
    }

    /**
     * Derived on every call from the stored msisdn, so the field itself always keeps the number
     * exactly as it was read.
     */
    public String getMsisdnStripped() {
        return Environment.removeCodeFromMsisdn(msisdn);
    }
}
