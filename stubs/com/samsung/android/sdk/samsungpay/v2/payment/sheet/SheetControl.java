// Stand-in for the phone maker's pay SDK (no public artifact): one control of the payment sheet.
package com.samsung.android.sdk.samsungpay.v2.payment.sheet;

public abstract class SheetControl {

    private final String controlId;

    protected SheetControl(String controlId) {
        this.controlId = controlId;
    }

    public String getControlId() {
        return controlId;
    }
}
