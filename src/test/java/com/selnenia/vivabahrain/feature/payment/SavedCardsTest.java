/*
 * Checks that a card added through the gateway form is saved only when the issuer approves it.
 * cards is the POSTPAID list read from the store, and both tests read it after paying; @After
 * trims it back to the seeded card CC-1001 and resets the issuer. Both tests use
 * openCardFormToAddACard, which returns the manage screen and the form for CardForm.pay.
 */
package com.selnenia.vivabahrain.feature.payment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.paymentmethods.ActivityPmManage;

import org.junit.After;
import org.junit.Test;

import java.util.List;

import backend.PaymentEndpoints;

/** The account's saved cards, as the menu's "payment methods" link opens them from the main screen. */
public class SavedCardsTest extends AppTestBase {

    private final List<PaymentEndpoints.SavedCard> cards = PaymentEndpoints.savedCards(backend.store).get(POSTPAID);

    @After
    public void keepOnlyTheSeededCard() {
        PaymentEndpoints.issuer = PaymentEndpoints.DECLINING;
        // Matching on the id keeps only the seeded card, however many cards a test added.
        cards.removeIf(card -> !card.id.equals("CC-1001"));
    }

    /** Opens the saved cards and starts adding one: the gateway's card form opens. */
    private Activity[] openCardFormToAddACard() {
        Activity manage = openFromMainScreen(POSTPAID, POSTPAID_PASSWORD, "managepaymentmethods");
        assertEquals(ActivityPmManage.class, manage.getClass());
        RecyclerView list = manage.findViewById(R.id.rvSavedCards);
        // the saved card, then the row that adds one
        waitUntil(() -> list.getChildCount() == 2 && list.getChildAt(1).findViewById(R.id.txtAddCard) != null, TIMEOUT_MS, "no saved cards shown");
        list.getChildAt(1).findViewById(R.id.txtAddCard).performClick();
        Activity form = waitForNextActivity();
        assertEquals(ActivityPaymentWebView.class, form.getClass());
        return new Activity[] {manage, form};
    }

    @Test
    public void cardTheIssuerTakesIsSavedAndListed() throws Exception {
        PaymentEndpoints.issuer = (card, amount) -> true;
        Activity[] screens = openCardFormToAddACard();

        // The form's result goes back to the manage screen, the activity that started it.
        CardForm.pay(screens[0], screens[1], "5555444433331111");

        RecyclerView list = screens[0].findViewById(R.id.rvSavedCards);
        // Three rows are expected, the two cards and the add row; the new card is second in the
        // list, saved with the typed number's last four digits.
        waitUntil(() -> list.getChildCount() == 3, TIMEOUT_MS, "the new card is not listed");
        assertEquals("1111", cards.get(1).lastFour);
    }

    @Test
    public void cardTheIssuerDeclinesIsNotSaved() throws Exception {
        // The issuer is left as DECLINING from the @After method, so the gateway refuses the card.
        Activity[] screens = openCardFormToAddACard();

        CardForm.pay(screens[0], screens[1], "5555444433331111");

        runFor(500);
        // Only the seeded card is left after the decline.
        assertEquals(1, cards.size());
    }
}
