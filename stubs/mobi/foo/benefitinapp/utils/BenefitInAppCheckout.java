// Stand-in for the BenefitPay in-app SDK (no public artifact): a billing service that declines every checkout,
// unless a test puts in a Bank of its own.
package mobi.foo.benefitinapp.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.math.BigDecimal;

import mobi.foo.benefitinapp.data.Transaction;
import mobi.foo.benefitinapp.listener.CheckoutListener;

public class BenefitInAppCheckout {

    /** The customer's bank: decides whether a checkout is paid. */
    public interface Bank {
        boolean pays(String referenceNumber, String amount, String currency);
    }

    /** No bank here ever pays. */
    public static final Bank DECLINING = (referenceNumber, amount, currency) -> false;

    public static Bank bank = DECLINING;

    private final String referenceNumber;
    private final CheckoutListener listener;

    private BenefitInAppCheckout(String referenceNumber, CheckoutListener listener) {
        this.referenceNumber = referenceNumber;
        this.listener = listener;
    }

    /** Starts a checkout of amount for the merchant's reference; the listener hears the outcome on the main thread. */
    public static BenefitInAppCheckout newInstance(Activity activity, String appId, String referenceNumber,
                                                   String merchantId, String secretKey, String amount,
                                                   String country, String currency, String mcc,
                                                   String merchantName, String merchantCity,
                                                   CheckoutListener listener) {
        BenefitInAppCheckout checkout = new BenefitInAppCheckout(referenceNumber, listener);
        BenefitInAppHelper.pending = checkout;
        boolean valid = referenceNumber != null && !referenceNumber.isEmpty() && isPositive(amount);
        new Handler(Looper.getMainLooper()).post(() -> checkout.finish(valid && bank.pays(referenceNumber, amount, currency),
                valid ? "declined" : "invalid request"));
        return checkout;
    }

    private static boolean isPositive(String amount) {
        try {
            return new BigDecimal(amount).signum() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    void finish(boolean paid, String message) {
        if (BenefitInAppHelper.pending != this)
            return;
        BenefitInAppHelper.pending = null;
        if (listener == null)
            return;
        if (paid)
            listener.onTransactionSuccess(new Transaction(referenceNumber, "approved"));
        else
            listener.onTransactionFail(new Transaction(referenceNumber, message));
    }
}
