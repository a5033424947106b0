package com.selnenia.vivabahrain.feature.promisepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;

import org.junit.After;
import org.junit.Test;

import backend.Account;
import backend.PaymentEndpoints;

/** Reconnecting a line cut off for an unpaid bill on a promise to pay, as the menu's LINES_RECONNECT opens it. */
public class PromiseToPayTest extends AppTestBase {

    @After
    public void reconnectTheLine() {
        backend.store.account(POSTPAID).line(POSTPAID).status = "Active";
        PaymentEndpoints.promises(backend.store).remove(POSTPAID);
    }

    private Activity openLinesOfCutOffPostpaid() {
        Account.Line line = backend.store.account(POSTPAID).line(POSTPAID);
        line.status = "Suspended";
        Activity lines = openFromMainScreen(POSTPAID, POSTPAID_PASSWORD, "linesreconnect");
        assertEquals(ActivityPpLines.class, lines.getClass());
        LinearLayout list = lines.findViewById(R.id.llLines);
        waitUntil(() -> list.getChildCount() == 1 && ((TextView) list.getChildAt(0).findViewById(R.id.txtTitle)).length() > 0,
                TIMEOUT_MS, "no line to reconnect shown");
        return lines;
    }

    @Test
    public void promiseReconnectsTheLineOnce() {
        Activity lines = openLinesOfCutOffPostpaid();
        ((LinearLayout) lines.findViewById(R.id.llLines)).getChildAt(0).findViewById(R.id.btnReconnect).performClick();

        Activity success = waitForNextActivity();
        assertEquals(ActivityPpReconnectSuccess.class, success.getClass());
        // every line reconnected: nothing to contact us about
        assertFalse(success.findViewById(R.id.btnContact).isShown());
        assertEquals("Active", backend.store.account(POSTPAID).line(POSTPAID).status);

        // Cut off again with the bill still unpaid: the kept promise cannot be made twice.
        Activity again = openLinesOfCutOffPostpaid();
        ((LinearLayout) again.findViewById(R.id.llLines)).getChildAt(0).findViewById(R.id.btnReconnect).performClick();
        assertEquals(ActivityPpReconnectNotEligible.class, waitForNextActivity().getClass());
    }
}
