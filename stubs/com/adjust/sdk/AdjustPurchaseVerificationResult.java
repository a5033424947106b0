// Part of the Adjust stand-in (see Adjust.java): the outcome of a purchase verification.
package com.adjust.sdk;

public class AdjustPurchaseVerificationResult {
    private final String verificationStatus;
    private final int code;
    private final String message;

    public AdjustPurchaseVerificationResult(String verificationStatus, int code, String message) {
        this.verificationStatus = verificationStatus;
        this.code = code;
        this.message = message;
    }

    public String getVerificationStatus() {
        return verificationStatus;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
