/*
 * Tests moving the PREPAID line to postpaid when the backend holds no ID number for its owner. In
 * that case the app asks for an ID scan first, then confirmation and a drawn signature, and the
 * line ends as postpaid. The line's plan, balance and service type, the owner's ID number and any
 * contract are saved when the test object is built. Removing the ID number in @Before forces the
 * scan, and @After restores everything because the test changes the shared backend store.
 */
package com.selnenia.vivabahrain.feature.ekyc;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.billnudging.ActivityP2PConfirmDetails;
import com.selnenia.vivabahrain.feature.billnudging.ActivityP2PSignature;
import com.selnenia.vivabahrain.feature.billnudging.ActivityP2PSuccess;
import com.selnenia.vivabahrain.feature.billnudging.ActivityP2PVerification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.math.BigDecimal;

import backend.Account;
import backend.AccountEndpoints;
import backend.PlanEndpoints;

/** The move of a prepaid line to postpaid when the stand-in holds no ID number of its owner: the ID scan comes first. */
public class PrepaidToPostpaidKycTest extends AppTestBase {

    /**
     * The line object belongs to the backend store, so the test's changes to it are seen by the
     * backend.
     */
    private final Account.Line line = backend.store.account(PREPAID).line(PREPAID);
    private final String plan = line.planName;
    private final BigDecimal balance = line.balance;
    private final String idNumber = AccountEndpoints.idNumbers(backend.store).get(PREPAID);

    @Before
    public void noIdNumber() {
        EkycScan.allowCamera();
        // With no ID number stored for PREPAID, taking the postpaid offer leads to the ID-scan
        // screen.
        AccountEndpoints.idNumbers(backend.store).remove(PREPAID);
    }

    @After
    public void putTheLineBack() {
        AccountEndpoints.idNumbers(backend.store).put(PREPAID, idNumber);
        line.serviceType = "prepaid";
        line.planName = plan;
        line.balance = balance;
        // Removes the contract that signing creates, so the line starts again without one.
        PlanEndpoints.contracts(backend.store).remove(PREPAID);
    }

    @Test
    public void scannedIdLetsTheCustomerSignTheContract() {
        Activity verification = takeThePostpaidOffer();
        assertEquals(ActivityP2PVerification.class, verification.getClass());
        Activity confirm = scanTheIdCard(verification, R.id.btnContinue);
        assertEquals(ActivityP2PConfirmDetails.class, confirm.getClass());
        assertEquals("Sara Ahmed", ((TextView) confirm.findViewById(R.id.txtFullNameValue)).getText().toString());
        confirm.findViewById(R.id.btnContinue).performClick();

        Activity signature = waitForNextActivity();
        assertEquals(ActivityP2PSignature.class, signature.getClass());
        // An all-black 200 by 80 bitmap gives the pad a signature that is not empty before it is
        // submitted.
        Bitmap signed = Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888);
        signed.eraseColor(Color.BLACK);
        ((SignaturePad) signature.findViewById(R.id.padSignature)).setSignatureBitmap(signed);
        signature.findViewById(R.id.btn1).performClick();

        assertEquals(ActivityP2PSuccess.class, waitForNextActivity().getClass());
        // The move is checked on the backend's line record and not only on the success screen.
        assertEquals("postpaid", line.serviceType);
    }
}
