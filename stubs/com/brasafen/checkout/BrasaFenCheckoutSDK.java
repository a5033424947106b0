// Stand-in for the wallet checkout SDK (no public artifact): a billing service that declines every checkout,
// unless a test puts in a Wallet of its own.
package com.brasafen.checkout;

import android.os.Handler;
import android.os.Looper;

public class BrasaFenCheckoutSDK {

    public static final BrasaFenCheckoutSDK INSTANCE = new BrasaFenCheckoutSDK();

    /** The customer's wallet: decides whether a checkout is paid. */
    public interface Wallet {
        boolean pays(String externalRefId, double amount);
    }

    /** No wallet here ever pays. */
    public static final Wallet DECLINING = (externalRefId, amount) -> false;

    public static Wallet wallet = DECLINING;

    static final int ERROR_INVALID_ORDER = 1001;
    static final int ERROR_DECLINED = 1002;

    private BrasaFenCheckoutSDK() {
    }

    /** Runs the checkout the configuration describes and answers its listener on the main thread. */
    public void initialize(BrasaFenCheckoutSDKConfiguration configuration) {
        final BrasaFenCheckoutResultListener listener = configuration.getListener();
        if (listener == null)
            return;
        final String ref = configuration.getExternalRefId();
        final double amount = configuration.getAmount();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!configuration.hasKeys() || ref == null || ref.isEmpty() || !(amount > 0)) {
                listener.onFailure(ERROR_INVALID_ORDER, "invalid order");
            } else if (wallet.pays(ref, amount)) {
                listener.onSuccess(System.currentTimeMillis());
            } else {
                listener.onFailure(ERROR_DECLINED, "declined");
            }
        });
    }
}
