// Stand-in for the phone maker's pay SDK (no public artifact): the service and transaction kinds.
package com.samsung.android.sdk.samsungpay.v2;

public class SpaySdk {

    public enum ServiceType {
        INAPP_PAYMENT
    }

    public enum TransactionType {
        PREAUTHORIZATION
    }

    /** The wallet app the SDK talks to. */
    static final String WALLET_PACKAGE = "com.samsung.android.spay";
}
