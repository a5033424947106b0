/*
 * Maps a header kind to a title string and icon resource for the offers feature: only OFFERS gets
 * the offers title and voucher icon, while NOTIFICATIONS and NA both fall through to the
 * notifications title and bell icon.
 */
package com.selnenia.vivabahrain.feature.offers.model;

import com.selnenia.vivabahrain.R;

public class Header {
    public enum HeaderType { NA, OFFERS, NOTIFICATIONS }

    // ==================== Private Members ====================
    private final HeaderType headerType;

    // ==================== Constructors ====================
    public Header(HeaderType headerType) {
        this.headerType = headerType;
    }

    /**
     * headerType must be non-null, since equals is called on it here and in isForNotifications.
     */
    public boolean isForOffers() {
        return this.headerType.equals(HeaderType.OFFERS);
    }

    public boolean isForNotifications() {
        return this.headerType.equals(HeaderType.NOTIFICATIONS);
    }

    public int getTitleResID() {
        if (isForOffers()) {
            return R.string.offers_title;
        } else {
            return R.string.offers_notifications;
        }
    }

    public int getImageResId() {
        if (isForOffers()) {
            return R.drawable.ic_icon_offers_voucher;
        } else {
            return R.drawable.ic_icon_offers_bell;
        }
    }
}
