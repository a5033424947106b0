/*
 * Holds one row of the payment-methods list: its row type and, for card rows, the PaymentMethod it
 * shows.
 */
package com.selnenia.vivabahrain.feature.paymentmethods.model;

import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;

public class RvPmItem
{
    /**
     * Declaration order matters, because the adapter derives its view types from these ordinals.
     */
    public enum RvPmItemType
    {
        PAYMENT_METHOD,
        ADD_NEW_CARD,
        MESSAGE_SAVED,
        MESSAGE_DELETED,
        MESSAGE_CANCELLED
    }

    private RvPmItemType type   = RvPmItemType.PAYMENT_METHOD;
    private PaymentMethod method = null;

    public RvPmItem(PaymentMethod method) {
        this.type   = RvPmItemType.PAYMENT_METHOD;
        this.method = method;
    }

    /**
     * Here the method stays null, so only the PaymentMethod constructor gives a row a card.
     */
    public RvPmItem(RvPmItemType type) {
        this.type = type;
    }

    public PaymentMethod getMethod() { return this.method; }

    public RvPmItemType getType() { return this.type; }
}
