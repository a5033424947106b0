/*
 * Test that starts SIM activation from the shop tab, returns a scanned barcode that matches none
 * of the store's SIMs and checks the error screen and its Retry button. The scanner is not run:
 * its result is handed straight back to the tutorial screen that started it for a result.
 */
package com.selnenia.vivabahrain.feature.ekyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selnenia.vivabahrain.ActivityCodeScanner;
import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.MainScreenTest;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.eshoponapp.ShopJobsTest;
import com.selnenia.vivabahrain.feature.eshoponapp.activatesim.ActivityActivateSimError;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.fragment.FragmentEoaHomepage;

import org.junit.Test;

/** Activating a bought SIM from the shop tab when the scanned barcode is none of our SIM cards. */
public class ActivateSimTest extends AppTestBase {

    @Test
    public void unknownBarcodeOpensTheErrorScreenThatScansAgain() {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
        // The shop is the main screen's second tab.
        main.findViewById(R.id.llTabTwo).performClick();
        // The wait ends once the shop fragment is on top and its catalogue has loaded.
        waitUntil(() -> MainScreenTest.top(main) instanceof FragmentEoaHomepage && visibleTexts(main).contains("Smartphones"),
                TIMEOUT_MS, "shop not shown: " + visibleTexts(main));
        ShopJobsTest.click(main, "Activate your SIM");
        Activity tutorial = waitForNextActivity();
        tutorial.findViewById(R.id.btn1).performClick();
        // The tutorial's button starts the scanner for a result; the wait ends once that intent
        // has been sent.
        waitForNextIntent(TIMEOUT_MS);
        Intent scan = shadowOf(tutorial).getNextStartedActivityForResult().intent;
        assertEquals(ActivityCodeScanner.class.getName(), scan.getComponent().getClassName());
        // The scanner's result carries the scanned code in the CODE extra.
        shadowOf(tutorial).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("CODE", "8997302199999999999"));

        Activity error = waitForNextActivity();
        assertEquals(ActivityActivateSimError.class, error.getClass());
        assertTrue(visibleTexts(error).toString(), visibleTexts(error).contains(error.getString(R.string.ekyc_actsim_barcode_error_title)));
        error.findViewById(R.id.btnRetry).performClick();
        // Retry closes the error screen at once.
        assertTrue(error.isFinishing());
        // The result carries RETRY set to 1; the default of 0 makes the assertion fail when the
        // extra is missing.
        assertEquals(1, shadowOf(error).getResultIntent().getIntExtra("RETRY", 0));
    }
}
