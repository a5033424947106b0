/*
 * Signs in as the prepaid line and checks the home's quick services and their bottom sheet. The
 * home must show Recharge but not Feedback. The view-all link must open BottomSheetQuickServices
 * with two category sections, the first headed Payments. Tapping Claim vouchers in the second
 * section must dismiss the sheet and start ActivityCv. The recursive find helper locates each view
 * the test taps, and it matches only views that are shown, so a hidden view is never returned.
 */
package com.selnenia.vivabahrain.feature.quickservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers.ActivityCv;
import com.selnenia.vivabahrain.feature.quickservices.element.BottomSheetQuickServices;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The home's quick services: the first four on the home, all of them by category in the sheet, a tap opens its screen. */
public class QuickServicesTest extends AppTestBase {

    @Test
    public void sheetListsEveryServiceByCategoryAndOpensTheTappedOne() {
        ActivityMainScreen main = openMainScreen(PREPAID, PREPAID_PASSWORD);
        // A one-slot array lets the waitUntil lambda store the link it finds, because a lambda may
        // capture only effectively final locals.
        View[] viewAll = new View[1];
        waitUntil(() -> (viewAll[0] = find(main.getWindow().getDecorView(), R.id.txtViewAllQuickServices, null)) != null,
                TIMEOUT_MS, "no quick services on the home");
        assertTrue(visibleTexts(main).contains("Recharge"));
        assertTrue(!visibleTexts(main).contains("Feedback"));

        viewAll[0].performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetQuickServices);
        ViewGroup content = sheet.findViewById(R.id.llContent);
        // Each child of llContent is one category section with its own txtHeader, so two children
        // means two categories.
        assertEquals(2, content.getChildCount());
        assertEquals("Payments", ((TextView) content.getChildAt(0).findViewById(R.id.txtHeader)).getText().toString());
        // The search starts at the second section, so a Claim vouchers slot in the first section
        // would not be found and claim would be null.
        View claim = find(content.getChildAt(1), R.id.viewQuickService3, "Claim vouchers");
        claim.performClick();

        assertTrue(!sheet.isShowing());
        // The message passed to assertTrue describes the activity in front, and it is shown only
        // when the next activity is not ActivityCv.
        assertTrue(describe(currentActivity()), waitForNextActivity() instanceof ActivityCv);
    }

    /** The shown view of that id (holding that title, when one is given) under root. */
    private static View find(View root, int id, String title) {
        // A match needs the id, a shown view and, when title is not null, a txtTitle descendant
        // with that text. findViewById also checks root itself. A matching view without a txtTitle
        // throws a NullPointerException here.
        if (root.getId() == id && root.isShown() && (title == null
                || title.equals(((TextView) root.findViewById(R.id.txtTitle)).getText().toString()))) return root;
        // The search is depth first in child order, so the first matching view in that order wins.
        if (!(root instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), id, title);
            if (found != null) return found;
        }
        return null;
    }
}
