/*
 * Groups a billing account with the payment lines under it and checks whether a given line number
 * belongs to the group. Once dispose is called, the list is gone, and calling addPaymentLine or
 * containsMsisdn would throw a NullPointerException.
 */
package com.selnenia.vivabahrain.feature.payment.data;

import com.selnenia.vivabahrain.feature.payment.model.BillingAccount;
import com.selnenia.vivabahrain.feature.payment.model.PaymentLine;

import java.util.ArrayList;

public class PostpaidLine {
    private ArrayList<PaymentLine> paymentLines = new ArrayList<>();
    private BillingAccount account = null;

    public PostpaidLine(BillingAccount account) {
        this.account = account;
    }

    public ArrayList<PaymentLine> getPaymentLines() {
        return paymentLines;
    }

    public BillingAccount getAccount() {
        return account;
    }

    public void addPaymentLine(PaymentLine paymentLine) {
        this.paymentLines.add(paymentLine);
    }

    public void dispose() {
        this.account = null;

        paymentLines.clear();
        paymentLines = null;
    }

    public boolean containsMsisdn(String msisdn) {
        for (PaymentLine paymentLine : paymentLines) {
            // Matches either the stripped or the full form, ignoring case, and a null argument
            // matches neither.
            if (paymentLine.getMsisdnStripped().equalsIgnoreCase(msisdn) ||
                    paymentLine.getMsisdn().equalsIgnoreCase(msisdn))
                return true;
        }
        return false;
    }
}
