// Stand-in for the phone maker's pay SDK (no public artifact): reports the wallet app's state on this device
// (2 ready when the wallet app is installed and enabled, 0 not supported otherwise).
package com.samsung.android.sdk.samsungpay.v2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * This stub gives only 2 or 0, never onFail; the real SDK asks the wallet service and can answer
 * 1, not ready, when activation or update is due.
 */
public class SamsungPay {

    static final int SPAY_NOT_SUPPORTED = 0;
    static final int SPAY_READY = 2;

    private final Context context;
    private final PartnerInfo partnerInfo;

    public SamsungPay(Context context, PartnerInfo partnerInfo) {
        this.context = context;
        this.partnerInfo = partnerInfo;
    }

    public void getSamsungPayStatus(StatusListener listener) {
        int status = partnerInfo != null && isWalletInstalled(context) ? SPAY_READY : SPAY_NOT_SUPPORTED;
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(status, new Bundle()));
    }

    public void activateSamsungPay() {
        openWallet();
    }

    public void goToUpdatePage() {
        openWallet();
    }

    static boolean isWalletInstalled(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(SpaySdk.WALLET_PACKAGE, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void openWallet() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(SpaySdk.WALLET_PACKAGE);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
