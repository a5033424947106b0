/*
 * Runs the guest variant of the gift card details screen. It restyles the inherited screen with a
 * white toolbar and status bar, and shows a disclaimer once loading ends. On pay it fills a
 * DgcOrder from the selected gift card or subscription and opens the contact screen with request
 * code 2219. When that chain reports back with a DONE extra of 1, this screen finishes with the
 * returned intent, so the whole flow closes together.
 */
package com.selnenia.vivabahrain.feature.digitalgiftcards.guest;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.digitalgiftcards.guest.model.DgcOrder;

public class ActivityDgcDetails extends
        com.selnenia.vivabahrain.feature.digitalgiftcards.ActivityDgcDetails{

    /**
     * One order per activity, filled in two stages: name and category in initialize, card fields
     * in onPayClicked. Repeated pay taps overwrite the card fields on this same instance.
     */
    private final DgcOrder order = new DgcOrder();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result carrying DONE=1 closes this screen. A null intent or a missing extra (read
        // as 0) falls through to the parent's handling.
        if (requestCode == 2219 && data != null && data.getIntExtra("DONE", 0) == 1) {
            this.finishWithIntent(data);
            return;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    protected void initialize() {
        super.initialize();
        setToolbarTitle(R.string.dgc_guest_voucher, true);
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        changeStatusBarColor(R.color.colorwhite, false);

        ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colortext));
        findViewById(R.id.clToolbar).setBackgroundResource(R.color.colorwhite);

        // Copied from inherited fields right after the parent initialization runs.
        order.setCardName(cardName);
        order.setSelectedCardCategoryId(selectedCardCategoryId);

        ((TextView) findViewById(R.id.txtContinue)).setText(R.string.continue_btn);
    }

    @Override
    protected void hideSkeletons() {
        super.hideSkeletons();
        // The disclaimer becomes visible only once the parent has hidden its loading skeletons.
        findViewById(R.id.viewDisclaimer).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPayClicked() {
        // Every field is chosen by the active tab. GIFT_CARDS uses the selected gift card and its
        // store; any other tab uses the selected subscription and its store. The subscription flag
        // is true only on SUBSCRIPTIONS. The price is stored as a double via doubleValue.
        order.setCardId((selectedTab.equals(Tab.GIFT_CARDS)? selectedGiftCard:selectedSubscription).getId());
        order.setSubscription(selectedTab.equals(Tab.SUBSCRIPTIONS));
        order.setCardPrice(selectedTab.equals(Tab.GIFT_CARDS)?selectedGiftCard.getPrice().doubleValue():selectedSubscription.getPrice().doubleValue());
        order.setCardValue(selectedTab.equals(Tab.GIFT_CARDS)?selectedGiftCard.getValue():selectedSubscription.getValue());
        order.setPaymentMethods(cardDetails.getPaymentMethods());
        order.setCardStore(selectedTab.equals(Tab.GIFT_CARDS)?selectedGiftCardsStore.getName():selectedSubscriptionsStore.getName());
        order.setTrusted(cardDetails.isTrusted());
        // Code 2219 is the one onActivityResult checks to relay completion.
        startActivityForResult(new Intent(this, ActivityDgcGetInTouch.class).putExtra("DgcOrder",order),2219);
    }
}
