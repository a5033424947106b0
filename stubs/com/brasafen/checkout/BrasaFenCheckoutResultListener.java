// Stand-in for the wallet checkout SDK (no public artifact): the result callback of a checkout.
package com.brasafen.checkout;

public interface BrasaFenCheckoutResultListener {
    void onSuccess(long transactionTimeMillis);

    void onFailure(int errorCode, String errorDescription);
}
