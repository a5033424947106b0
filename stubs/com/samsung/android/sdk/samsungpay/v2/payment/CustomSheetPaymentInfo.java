// Stand-in for the phone maker's pay SDK (no public artifact): what the payment sheet shows and charges.
package com.samsung.android.sdk.samsungpay.v2.payment;

import android.os.Bundle;

import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;

public class CustomSheetPaymentInfo {

    public enum AddressInPaymentSheet {
        DO_NOT_SHOW
    }

    private final String merchantId;
    private final String merchantName;
    private final CustomSheet customSheet;
    private final Bundle extraPaymentInfo;

    /**
     * This stub drops the address display, card holder name and recurring settings given to the
     * Builder, keeping only merchant id, name, sheet and extra info; the real class keeps them for
     * the payment sheet.
     */
    private CustomSheetPaymentInfo(Builder builder) {
        this.merchantId = builder.merchantId;
        this.merchantName = builder.merchantName;
        this.customSheet = builder.customSheet;
        this.extraPaymentInfo = builder.extraPaymentInfo;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public CustomSheet getCustomSheet() {
        return customSheet;
    }

    public static class Builder {
        private String merchantId;
        private String merchantName;
        private AddressInPaymentSheet addressInPaymentSheet;
        private boolean cardHolderNameEnabled;
        private boolean recurringEnabled;
        private CustomSheet customSheet;
        private Bundle extraPaymentInfo;

        public Builder setMerchantId(String merchantId) {
            this.merchantId = merchantId;
            return this;
        }

        public Builder setMerchantName(String merchantName) {
            this.merchantName = merchantName;
            return this;
        }

        public Builder setAddressInPaymentSheet(AddressInPaymentSheet addressInPaymentSheet) {
            this.addressInPaymentSheet = addressInPaymentSheet;
            return this;
        }

        public Builder setCardHolderNameEnabled(boolean cardHolderNameEnabled) {
            this.cardHolderNameEnabled = cardHolderNameEnabled;
            return this;
        }

        public Builder setRecurringEnabled(boolean recurringEnabled) {
            this.recurringEnabled = recurringEnabled;
            return this;
        }

        public Builder setCustomSheet(CustomSheet customSheet) {
            this.customSheet = customSheet;
            return this;
        }

        public Builder setExtraPaymentInfo(Bundle extraPaymentInfo) {
            this.extraPaymentInfo = extraPaymentInfo;
            return this;
        }

        public CustomSheetPaymentInfo build() {
            return new CustomSheetPaymentInfo(this);
        }
    }
}
