package com.selnenia.vivabahrain;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.feature.accountsummary.element.SheetAccSumPrepaidRecharge;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Home: the account summary of the signed-in line, and the prepaid recharge sheet. */
public class AccountSummaryTest extends AppTestBase {

    @Test
    public void homeShowsTheLineBalanceAndOpensTheRechargeSheet() {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);

        // the line's balance as the stand-in keeps it now (3.25 BHD when seeded; other tests may spend or recharge)
        String balance = backend.store.accountOfLine(PREPAID).line(PREPAID).balance.setScale(2, java.math.RoundingMode.HALF_UP) + " BHD";
        waitUntil(() -> visibleTexts(main).contains(balance), TIMEOUT_MS, "balance not shown: " + visibleTexts(main));
        assertTrue(visibleTexts(main).contains("Hello Sara Ahmed"));

        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("stcbh://open?n=rechargesheet")));
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SheetAccSumPrepaidRecharge
                && ShadowDialog.getLatestDialog().isShowing(), TIMEOUT_MS, "recharge sheet not shown");
    }

    @Test
    public void prepaidLineDetailsArrowOpensItsDetailsWithTheRoamingRow() {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
        View arrow = main.findViewById(R.id.ivLineExpandArrowDown);
        waitUntil(() -> arrow.isShown() && arrow.hasOnClickListeners(), TIMEOUT_MS, "no details arrow: " + visibleTexts(main));

        arrow.performClick();
        assertTrue(main.findViewById(R.id.clRoamingPayg).isShown());
    }

    @Test
    public void choosingAnotherLineShowsItsSummary() {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, POSTPAID, POSTPAID_PASSWORD);
        TextView msisdn = main.findViewById(R.id.txtMSISDN);
        waitUntil(() -> POSTPAID.contentEquals(msisdn.getText()) && main.findViewById(R.id.txtSelect).isShown(), TIMEOUT_MS, "no line choice");

        main.findViewById(R.id.txtSelect).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup lines = sheet.findViewById(R.id.llLines);
        for (int i = 0; i < lines.getChildCount(); i++) {
            View line = lines.getChildAt(i).findViewById(R.id.llLineInfo);
            if (line != null && line.getTag() instanceof StcLine && "36000002".equals(((StcLine) line.getTag()).getMsisdnStripped())) line.performClick();
        }
        sheet.findViewById(R.id.btnConfirm).performClick();

        waitUntil(() -> "36000002".contentEquals(msisdn.getText()), TIMEOUT_MS, "line not changed: " + visibleTexts(main));
    }
}
