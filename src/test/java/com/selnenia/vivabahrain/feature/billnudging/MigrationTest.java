package com.selnenia.vivabahrain.feature.billnudging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.selnenia.vivabahrain.ActivityMainScreen;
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
        PlanEndpoints.contracts(backend.store).remove(PREPAID);
    }

    @Test
    public void prepaidLineMovesToPostpaidWhenTheContractIsSigned() {
        ActivityMainScreen main = openMainScreen(PREPAID, PREPAID_PASSWORD);
        // the nudge card's own clickable (other home cards hold a view of that id too)
        waitUntil(() -> main.findViewById(R.id.viewNudge1) != null, TIMEOUT_MS, "no nudge on the main screen");
        ((View) main.findViewById(R.id.viewNudge1).getParent()).findViewById(R.id.viewClickable).performClick();
        Activity offer = waitForNextActivity();
        assertEquals(ActivityP2P.class, offer.getClass());
        waitUntil(() -> offer.findViewById(R.id.llButtons).getVisibility() == View.VISIBLE, TIMEOUT_MS, "no plan shown");
        offer.findViewById(R.id.llPlanDisclaimer).performClick();
        offer.findViewById(R.id.btn1).performClick();

        Activity signature = waitForNextActivity();
        assertEquals(ActivityP2PSignature.class, signature.getClass());
        // Not signed yet: nothing is sent.
        signature.findViewById(R.id.btn1).performClick();
        assertEquals(View.VISIBLE, signature.findViewById(R.id.txtSignatureError).getVisibility());
        runFor(500);
        assertEquals("prepaid", line.serviceType);

        Bitmap signed = Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888);
        signed.eraseColor(Color.BLACK);
        SignaturePad pad = signature.findViewById(R.id.padSignature);
        pad.setSignatureBitmap(signed);
        assertFalse(pad.isEmpty());
        signature.findViewById(R.id.btn1).performClick();

        assertEquals(ActivityP2PSuccess.class, waitForNextActivity().getClass());
        assertEquals("postpaid", line.serviceType);
        assertEquals("Postpaid 15", line.planName);
    }
}
