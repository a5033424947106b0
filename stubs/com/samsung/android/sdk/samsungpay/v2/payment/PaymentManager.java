// Stand-in for the phone maker's pay SDK (no public artifact): a billing service whose payment sheet declines every
// payment, unless a test puts in a Wallet of its own.
package com.samsung.android.sdk.samsungpay.v2.payment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.AmountBoxControl;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.SheetControl;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class PaymentManager {

    /** The user's wallet: decides whether the amount on the sheet is paid. */
    public interface Wallet {
        boolean pays(String merchantId, double amount);
    }

    /** No wallet here ever pays. */
    public static final Wallet DECLINING = (merchantId, amount) -> false;

    public static Wallet wallet = DECLINING;

    static final int ERROR_DECLINED = -1;
    static final int ERROR_NO_AMOUNT = -2;

    private final Context context;
    private final PartnerInfo partnerInfo;
    private CustomSheet currentSheet;

    public PaymentManager(Context context, PartnerInfo partnerInfo) {
        this.context = context;
        this.partnerInfo = partnerInfo;
    }

    public interface CustomSheetTransactionInfoListener {
        void onCardInfoUpdated(CardInfo selectedCardInfo, CustomSheet customSheet);

        void onSuccess(CustomSheetPaymentInfo customSheetPaymentInfo, String paymentCredential, Bundle extraPaymentData);

        void onFailure(int errorCode, Bundle errorData);
    }

    /** Shows the sheet for the amount in its amount box; the listener hears the outcome on the main thread. */
    public void startInAppPayWithCustomSheet(CustomSheetPaymentInfo info, CustomSheetTransactionInfoListener listener) {
        currentSheet = info.getCustomSheet();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            listener.onCardInfoUpdated(new CardInfo(), currentSheet);
            double amount = sheetAmount(currentSheet);
            Bundle data = new Bundle();
            if (!(amount > 0)) {
                listener.onFailure(ERROR_NO_AMOUNT, data);
            } else if (wallet.pays(info.getMerchantId(), amount)) {
                listener.onSuccess(info, credential(info.getMerchantId(), amount), data);
            } else {
                listener.onFailure(ERROR_DECLINED, data);
            }
        });
    }

    public void updateSheet(CustomSheet sheet) {
        currentSheet = sheet;
    }

    private static double sheetAmount(CustomSheet sheet) {
        if (sheet == null)
            return 0;
        for (SheetControl control : sheet.getControls())
            if (control instanceof AmountBoxControl)
                return ((AmountBoxControl) control).getAmountTotal();
        return 0;
    }

    /** The payment credential: JSON with the encrypted card data under "3DS". */
    private String credential(String merchantId, double amount) {
        try {
            String token = merchantId + ":" + partnerInfo.getServiceId() + ":" + amount + ":" + System.nanoTime();
            JSONObject threeDS = new JSONObject()
                    .put("type", "S")
                    .put("version", "100")
                    .put("data", Base64.encodeToString(token.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            return new JSONObject().put("method", "3DS").put("3DS", threeDS).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
