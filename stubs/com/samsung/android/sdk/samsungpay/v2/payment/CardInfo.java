// Stand-in for the phone maker's pay SDK (no public artifact): the card the user picked on the sheet.
package com.samsung.android.sdk.samsungpay.v2.payment;

public class CardInfo {
}
