// Stand-in for the wallet checkout SDK (no public artifact): the merchant keys, the listener and the order to check out.
package com.brasafen.checkout;

import android.content.Context;

public class BrasaFenCheckoutSDKConfiguration {

    private final Context context;
    private final String secretKey;
    private final String merchantId;
    private final BrasaFenCheckoutResultListener listener;
    private String externalRefId;
    private double amount;
    private long currentDate;

    private BrasaFenCheckoutSDKConfiguration(Builder builder) {
        this.context = builder.context;
        this.secretKey = builder.secretKey;
        this.merchantId = builder.merchantId;
        this.listener = builder.listener;
    }

    public void setExternalRefId(String externalRefId) {
        this.externalRefId = externalRefId;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCurrentDate(long currentDate) {
        this.currentDate = currentDate;
    }

    boolean hasKeys() {
        return secretKey != null && !secretKey.isEmpty() && merchantId != null && !merchantId.isEmpty();
    }

    BrasaFenCheckoutResultListener getListener() {
        return listener;
    }

    String getExternalRefId() {
        return externalRefId;
    }

    double getAmount() {
        return amount;
    }

    public static class Builder {
        private final Context context;
        private String secretKey;
        private String merchantId;
        private BrasaFenCheckoutResultListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder secretKey(String secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        public Builder merchantId(String merchantId) {
            this.merchantId = merchantId;
            return this;
        }

        public Builder brasaFenCheckoutResultListener(BrasaFenCheckoutResultListener listener) {
            this.listener = listener;
            return this;
        }

        public BrasaFenCheckoutSDKConfiguration build() {
            return new BrasaFenCheckoutSDKConfiguration(this);
        }
    }
}
