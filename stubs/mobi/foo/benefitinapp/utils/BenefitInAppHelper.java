// Stand-in for the BenefitPay in-app SDK (no public artifact): hands a checkout result that comes back in an Intent
// to the pending checkout.
package mobi.foo.benefitinapp.utils;

import android.content.Intent;

public class BenefitInAppHelper {

    static BenefitInAppCheckout pending;

    private BenefitInAppHelper() {
    }

    public static void handleResult(Intent data) {
        if (data == null || pending == null || !data.hasExtra("referenceNumber"))
            return;
        pending.finish(false, data.getStringExtra("transactionMessage") != null
                ? data.getStringExtra("transactionMessage") : "declined");
    }
}
