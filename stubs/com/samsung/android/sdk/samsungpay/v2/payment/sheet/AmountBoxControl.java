// Stand-in for the phone maker's pay SDK (no public artifact): the sheet's amount box.
package com.samsung.android.sdk.samsungpay.v2.payment.sheet;

public class AmountBoxControl extends SheetControl {

    private final String currencyCode;
    private double amountTotal;
    private String displayOption;

    public AmountBoxControl(String controlId, String currencyCode) {
        super(controlId);
        this.currencyCode = currencyCode;
    }

    public void setAmountTotal(double amountTotal, String displayOption) {
        this.amountTotal = amountTotal;
        this.displayOption = displayOption;
    }

    public double getAmountTotal() {
        return amountTotal;
    }

}
