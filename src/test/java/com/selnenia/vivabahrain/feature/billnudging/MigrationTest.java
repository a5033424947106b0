/*
 * Test that takes the prepaid line from its postpaid offer to the signature screen and checks that
 * the line becomes postpaid only once a signature is given. The fields keep the plan name and
 * balance from before the test, and the @After method puts them back, sets the service type back
 * to prepaid and removes the contract entry the migration adds.
 */
package com.selnenia.vivabahrain.feature.billnudging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;

import org.junit.After;
import org.junit.Test;

import java.math.BigDecimal;

import backend.Account;
import backend.PlanEndpoints;

/** The prepaid line's nudge on the main screen moves it to postpaid once the customer signs. */
public class MigrationTest extends AppTestBase {

    private final Account.Line line = backend.store.account(PREPAID).line(PREPAID);
    private final String plan = line.planName;
    private final BigDecimal balance = line.balance;

    @After
    public void putTheLineBack() {
        line.serviceType = "prepaid";
        line.planName = plan;
        line.balance = balance;
        // Removing the entry is enough because the prepaid line has a contract only after a
        // migration.
        PlanEndpoints.contracts(backend.store).remove(PREPAID);
    }

    @Test
    public void prepaidLineMovesToPostpaidWhenTheContractIsSigned() {
        Activity signature = takeThePostpaidOffer();
        assertEquals(ActivityP2PSignature.class, signature.getClass());
        // Not signed yet: nothing is sent.
        signature.findViewById(R.id.btn1).performClick();
        // Without a signature, the error text shows on the screen.
        assertEquals(View.VISIBLE, signature.findViewById(R.id.txtSignatureError).getVisibility());
        // Waiting half a second shows that no request was sent, since the store still has the line
        // as prepaid.
        runFor(500);
        assertEquals("prepaid", line.serviceType);

        // A 200x80 bitmap filled black gives the pad a signature, so isEmpty is false.
        Bitmap signed = Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888);
        signed.eraseColor(Color.BLACK);
        SignaturePad pad = signature.findViewById(R.id.padSignature);
        pad.setSignatureBitmap(signed);
        assertFalse(pad.isEmpty());
        signature.findViewById(R.id.btn1).performClick();

        assertEquals(ActivityP2PSuccess.class, waitForNextActivity().getClass());
        assertEquals("postpaid", line.serviceType);
        // After signing, the line has the new plan as well as the new service type.
        assertEquals("Postpaid 15", line.planName);
    }
}
