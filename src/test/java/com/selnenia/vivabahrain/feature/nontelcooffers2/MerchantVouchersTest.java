/*
 * Exercises merchant vouchers end to end on a prepaid or postpaid account, from the rewards tab or
 * a menu link through to the result screen. Most tests open a merchant's details with openMerchant
 * and find views by their MerchantVoucher, Merchant or ClaimOption tag through waitForShown.
 * Outcomes are checked against the backend store's redemption records, which are keyed as
 * number|type|id. Tests that change shared state remove records or restore values before or after
 * they run: the payment issuer, the line balance, contract dates and the locale. One test instead
 * calls DataAccess directly, with no screens, to check that a second redemption is refused.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.feature.billnudging.ActivityPlanRenewal;
import com.selnenia.vivabahrain.feature.nontelcooffers.ActivityNtoVoucherRedeem;
import com.selnenia.vivabahrain.feature.nontelcooffers.ActivityNtoVoucherTerms;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.MerchantVoucher;
import com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers.ActivityCVRedeemed;
import com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers.ActivityCv;
import com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers.ActivityCvDetails;
import com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers.model.ClaimOption;
import com.selnenia.vivabahrain.feature.nontelcooffers2.element.BottomSheetDm;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentMethod;
import com.selnenia.vivabahrain.feature.payment.CardForm;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Locale;
import java.util.function.Predicate;

import backend.Account;
import backend.AddonEndpoints;
import backend.PaymentEndpoints;
import backend.PlanEndpoints;

/**
 * Merchant vouchers: a voucher is redeemed with the merchant's PIN, once; a locked exclusive reward leads to a recharge,
 * whose receipt leads back to it to redeem, and the rewards plus of a postpaid line to its contract's renewal; a claim
 * voucher is claimed with the option chosen.
 */
public class MerchantVouchersTest extends AppTestBase {

    @Test
    public void voucherIsRedeemedWithTheMerchantsPin() {
        // a run again (after a failure) starts with the voucher as the seed has it
        AddonEndpoints.redemptions(backend.store).remove(PREPAID + "|T1|R1");
        // Removes any wrong-PIN record under the same key, so the PIN screen starts with no
        // earlier failures.
        backend.store.table("voucher-wrong-pins").remove(PREPAID + "|T1|R1");
        Activity details = openMerchant("M100");
        waitForShown(details, v -> v.getId() == R.id.txtViewTerms && v.getTag() instanceof MerchantVoucher).performClick();
        Activity terms = waitForNextActivity();
        assertTrue(terms instanceof ActivityNtoVoucherTerms);
        terms.findViewById(R.id.btnRedeemNow).performClick();
        Activity pinScreen = waitForNextActivity();
        assertTrue(pinScreen instanceof ActivityNtoVoucherRedeem);

        // typePin only fills the boxes and taps no button, so this check follows from the typing
        // alone.
        typePin(pinScreen, "9999");
        TextView invalid = pinScreen.findViewById(R.id.txtInvalidPin);
        waitUntil(() -> invalid.getVisibility() == View.VISIBLE, TIMEOUT_MS, "a wrong PIN was not refused");

        // As the cashier does after a refused PIN: a tap on the boxes clears them, then the right PIN.
        pinScreen.findViewById(R.id.edtPin1).performClick();
        typePin(pinScreen, "1234");
        // Gives the submission time to settle before the invalid label is checked.
        runFor(2000);
        // The failure message includes the stored wrong-PIN table, to show what the backend
        // recorded.
        assertTrue(invalid.getText() + ", wrong PINs " + backend.store.table("voucher-wrong-pins"), invalid.getVisibility() != View.VISIBLE);
        Activity code = waitForNextActivity();
        assertTrue(code instanceof ActivityNto2DmVoucherRedeemSharedPinCode);
        // A redemption record under number|T1|R1 is what shows the PIN was accepted.
        assertNotNull(AddonEndpoints.redemptions(backend.store).get(PREPAID + "|T1|R1"));
    }

    @Test
    public void digitalVoucherIsRedeemedFromItsSheetWithTheIssuedCode() {
        AddonEndpoints.redemptions(backend.store).remove(PREPAID + "|T3|R3");
        Activity cinema = openMerchant("M200");
        waitForShown(cinema, v -> v.getId() == R.id.txtViewTerms && v.getTag() instanceof MerchantVoucher
                && ((MerchantVoucher) v.getTag()).getTypeId().equals("T3")).performClick();
        Activity terms = waitForNextActivity();
        terms.findViewById(R.id.btnRedeemNow).performClick();
        // The sheet is read right after the tap, with no wait, so it must be shown synchronously
        // by the click.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDm && sheet.isShowing());
        sheet.findViewById(R.id.btnConfirm).performClick();

        Activity code = waitForNextActivity();
        assertTrue(code instanceof ActivityNto2DmVoucherRedeemSharedPinCode);
        String issued = code.getIntent().getStringExtra("SHARED_PIN");
        assertNotNull(AddonEndpoints.redemptions(backend.store).get(PREPAID + "|T3|R3"));
        // The issued code begins with the merchant's id, here "M200-".
        assertTrue(issued, issued.startsWith("M200-"));
    }

    /** In Arabic the code's pages open on the right: the pointer lit follows the page shown as the pages are swiped. */
    @Test
    public void issuedCodePagesInArabicKeepTheirPointerLit() {
        AddonEndpoints.redemptions(backend.store).remove(PREPAID + "|T3|R3");
        Activity cinema = openMerchant("M200");
        waitForShown(cinema, v -> v.getId() == R.id.txtViewTerms && v.getTag() instanceof MerchantVoucher
                && ((MerchantVoucher) v.getTag()).getTypeId().equals("T3")).performClick();
        waitForNextActivity().findViewById(R.id.btnRedeemNow).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        // The screen intent is captured without starting it, so the locale can be switched before
        // the code screen is created.
        Intent codeScreen = waitForNextScreenIntent(TIMEOUT_MS);

        // The default locale is saved so the finally block can restore it for later tests.
        Locale before = Locale.getDefault();
        VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
        profile.setLocaleLanguage("ar");
        profile.setLocaleCountry("AR");
        try {
            Activity code = startActivity(codeScreen);
            ViewPager pages = code.findViewById(R.id.vpCodes);
            ViewGroup pointers = code.findViewById(R.id.llCodesPointers);
            // In Arabic the pager opens on index 1 rather than 0.
            assertEquals(1, pages.getCurrentItem());
            int opened = litPointer(pointers);
            // the page it opens on is the rightmost, and so is its pointer
            for (int i = 0; i < pointers.getChildCount(); i++)
                assertTrue(i == opened || pointers.getChildAt(i).getLeft() < pointers.getChildAt(opened).getLeft());

            // After each setCurrentItem, runFor(400) lets the page change reach the pointer row
            // before it is read.
            pages.setCurrentItem(0);
            runFor(400);
            int first = litPointer(pointers);
            assertTrue("page 0 lit the pointer of page 1", first != opened);
            pages.setCurrentItem(1);
            runFor(400);
            assertEquals(opened, litPointer(pointers));
        } finally {
            // Resets the profile to English even when an assertion failed, so that later tests do
            // not inherit Arabic.
            profile.setLocaleLanguage("en");
            profile.setLocaleCountry("US");
            Locale.setDefault(before);
        }
    }

    /** The index of the one pointer drawn selected. */
    private static int litPointer(ViewGroup pointers) {
        // -1 means no lit pointer has been seen yet. Each pointer's background is compared by the
        // drawable resource it was created from, through the Robolectric shadow.
        int lit = -1;
        for (int i = 0; i < pointers.getChildCount(); i++) {
            View pointer = pointers.getChildAt(i).findViewById(R.id.viewPointer);
            if (org.robolectric.Shadows.shadowOf(pointer.getBackground()).getCreatedFromResId() == R.drawable.shape_nto2_dm_pointer_selected) {
                // Fails on a second lit pointer, so exactly one must be lit.
                assertEquals("two pointers lit", -1, lit);
                lit = i;
            }
        }
        assertTrue("no pointer lit", lit >= 0);
        return lit;
    }

    @Test
    public void lockedExclusiveRewardIsUnlockedWithARecharge() throws Exception {
        // an earlier test's paid recharge may have unlocked them: read, then locked again
        AddonEndpoints.unlocked(backend.store, PREPAID);
        // Removing the entry relocks the rewards, so the merchant shows Unlock now again.
        AddonEndpoints.rewardsUnlocked(backend.store).remove(PREPAID);
        Activity spa = openMerchant("M300");
        waitForShown(spa, v -> v.getId() == R.id.txtUnlockNow && v.getTag() instanceof MerchantVoucher).performClick();
        Activity promo = waitForNextActivity();
        assertTrue(promo instanceof ActivityNto2ErPromo);
        promo.findViewById(R.id.btnRechargeNow).performClick();
        Activity recharge = waitForNextActivity();
        assertTrue(recharge instanceof ActivityNto2ErRecharge);
        ViewGroup amounts = recharge.findViewById(R.id.llRecharge);
        // The third amount row, at index 2, is the one showing "3".
        assertEquals("3", ((TextView) amounts.getChildAt(2).findViewById(R.id.txtCreditValue)).getText().toString());
        amounts.getChildAt(2).findViewById(R.id.viewClick).performClick();

        Intent payment = waitForNextIntent(TIMEOUT_MS);
        assertEquals(ActivityPaymentMethod.class.getName(), payment.getComponent().getClassName());
        // The amount is passed on with two decimals, so 3 becomes "3.00".
        assertEquals("3.00", payment.getStringExtra("AMOUNT"));

        // paid by card: the receipt leads back to the merchant, whose reward is now to redeem
        Account.Line line = backend.store.account(PREPAID).line(PREPAID);
        // The balance is kept so the finally block can put it back after the paid recharge.
        BigDecimal balance = line.balance;
        // An issuer that approves every card and amount, so the card payment goes through.
        PaymentEndpoints.issuer = (card, amount) -> true;
        try {
            Activity methods = startActivity(payment);
            waitUntil(() -> methods.findViewById(R.id.btn1).hasOnClickListeners(), TIMEOUT_MS, "no payment method chosen");
            methods.findViewById(R.id.btn1).performClick();
            CardForm.pay(methods, waitForNextActivity(), "4111111111111111");
            Activity receipt = waitForNextActivity();
            waitForShown(receipt, v -> v instanceof TextView && "See the rewards you unlocked".contentEquals(((TextView) v).getText())).performClick();
            // The payment chain was started by hand, so each finished screen's result is handed
            // back to the screen that opened it, innermost first, to reach the merchant details.
            returnResult(methods, receipt);
            returnResult(recharge, methods);
            returnResult(promo, recharge);
            returnResult(spa, promo);
            // The redeem button for type T5 on the spa screen is the sign that the reward is
            // unlocked.
            waitForShown(spa, v -> v.getId() == R.id.btnRedeem && ((MerchantVoucher) v.getTag()).getTypeId().equals("T5"));
        } finally {
            // Puts back the declining issuer that the other payment tests expect.
            PaymentEndpoints.issuer = PaymentEndpoints.DECLINING;
            line.balance = balance; // the package tests renew an add-on that this balance cannot pay
        }
    }

    @Test
    public void rewardsPlusRenewalRefusedEndsOnTheErrorScreen() {
        // The contract end is saved so the finally block can undo the renewal made mid-test.
        LocalDate contractEnd = PlanEndpoints.contracts(backend.store).get(POSTPAID);
        try {
            ActivityMainScreen main = openMainScreen(POSTPAID, POSTPAID_PASSWORD);
            main.findViewById(R.id.llTabThree).performClick();
            waitForShown(main, v -> v.getId() == R.id.txtRewardsPlusStateOff);
            main.findViewById(R.id.llRewardsPlus).performClick();
            Activity promo = waitForNextActivity();
            assertTrue(promo instanceof ActivityNto2ErPromo);
            promo.findViewById(R.id.btnRechargeNow).performClick();
            Activity renewal = waitForNextActivity();
            assertTrue(renewal instanceof ActivityPlanRenewal);
            waitUntil(() -> renewal.findViewById(R.id.llButtons).isShown(), TIMEOUT_MS, "no plan shown");

            // Meanwhile the contract was renewed at a shop: the renewal is refused.
            PlanEndpoints.contracts(backend.store).put(POSTPAID, contractEnd.plusMonths(12));
            renewal.findViewById(R.id.llPlanDisclaimer).performClick();
            renewal.findViewById(R.id.btn1).performClick();
            Activity error = waitForNextActivity();
            assertTrue(error instanceof ActivityErRenewPlanError);
            // The backend's refusal text reaches the error screen in its ERROR_DESC extra.
            assertEquals("This contract is not due.", error.getIntent().getStringExtra("ERROR_DESC"));
            // a renewal's error, not an upgrade's: back returns to the renewal without asking it to close
            assertEquals(error.getString(R.string.nto2_er_rewards_plus_renew_plan_error_desc),
                    ((TextView) error.findViewById(R.id.txtErrorDesc)).getText().toString());
            error.onBackPressed();
            // A null result intent means back sends the renewal no request to close.
            assertTrue(error.isFinishing() && org.robolectric.Shadows.shadowOf(error).getResultIntent() == null);
        } finally {
            // Restores the saved contract end even if an assertion failed.
            PlanEndpoints.contracts(backend.store).put(POSTPAID, contractEnd);
        }
    }

    @Test
    public void claimVoucherFromTheMenuLinkIsClaimedWithTheChosenOption() {
        ActivityMainScreen main = openMainScreen(PREPAID, PREPAID_PASSWORD);
        // The "claimvouchers" key opens the claim vouchers list, just as the menu link does.
        main.openNativeScreen("claimvouchers", DataAccess.getInstance().getCurrentProfile());
        Activity list = waitForNextActivity();
        assertTrue(list instanceof ActivityCv);
        waitForShown(list, v -> v.getTag() instanceof Merchant).performClick();
        Activity details = waitForNextActivity();
        assertTrue(details instanceof ActivityCvDetails);

        // Picks the option whose action is "drink", and the click then goes to its inner container
        // view.
        View drinks = waitForShown(details, v -> v.getTag() instanceof ClaimOption && ((ClaimOption) v.getTag()).getAction().equals("drink"));
        ((View) drinks.findViewById(R.id.clViewContainer)).performClick();
        details.findViewById(R.id.btnClaim).performClick();

        Activity claimed = waitForNextActivity();
        assertTrue(claimed instanceof ActivityCVRedeemed);
        assertTrue(visibleTexts(claimed).contains("Two soft drinks"));
        // The number|T4|R4 record shows the claim reached the backend.
        assertNotNull(AddonEndpoints.redemptions(backend.store).get(PREPAID + "|T4|R4"));
    }

    /** A second tap on Claim while the claim is on its way claims nothing more: the claimed screen alone follows. */
    @Test
    public void claimVoucherTappedTwiceIsClaimedOnce() {
        // Cleared both before and after, so the claim starts unclaimed whatever ran earlier.
        AddonEndpoints.redemptions(backend.store).remove(PREPAID + "|T4|R4");
        try {
            ActivityMainScreen main = openMainScreen(PREPAID, PREPAID_PASSWORD);
            main.openNativeScreen("claimvouchers", DataAccess.getInstance().getCurrentProfile());
            Activity list = waitForNextActivity();
            waitForShown(list, v -> v.getTag() instanceof Merchant).performClick();
            Activity details = waitForNextActivity();
            waitForShown(details, v -> v.getTag() instanceof ClaimOption);
            details.findViewById(R.id.btnClaim).performClick();
            // The second tap comes before the first claim's screen has opened.
            details.findViewById(R.id.btnClaim).performClick();

            assertTrue(waitForNextActivity() instanceof ActivityCVRedeemed);
            // Allows time for any second screen start. waitForNextActivity already consumed the
            // first start, so any further started activity would fail the null check.
            runFor(2000);
            assertNull(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            AddonEndpoints.redemptions(backend.store).remove(PREPAID + "|T4|R4");
        }
    }

    @Test
    public void voucherRedeemedTwiceIsRefused() {
        signIn(PREPAID, PREPAID_PASSWORD);
        // Both calls use identical arguments, so the second can only differ because of the stored
        // first redemption.
        DataResult first = DataAccess.getInstance().redeemNonTelcoOffer("T2", "R2", "M100", "1234", true);
        DataResult second = DataAccess.getInstance().redeemNonTelcoOffer("T2", "R2", "M100", "1234", true);

        assertTrue(first.succeeded());
        assertTrue(second.failedWithApiError());
        assertEquals("Already redeemed", second.getApiError().errorTitle);
    }

    /**
     * Fills four boxes, one character each, from a PIN of at least four characters, and taps
     * nothing.
     */
    private void typePin(Activity screen, String pin) {
        int[] ids = {R.id.edtPin1, R.id.edtPin2, R.id.edtPin3, R.id.edtPin4};
        for (int i = 0; i < 4; i++) ((EditText) screen.findViewById(ids[i])).setText(pin.substring(i, i + 1));
    }

    /** From the app's start: the main screen's rewards tab, then a tap on the merchant's tile; its details screen. */
    private Activity openMerchant(String id) {
        // Signs in as the prepaid line each time, so every caller starts from a fresh main screen.
        ActivityMainScreen main = openMainScreen(PREPAID, PREPAID_PASSWORD);
        main.findViewById(R.id.llTabThree).performClick();
        // Requires a click listener as well, so a tag on an inert child cannot match.
        waitForShown(main, v -> v.getTag() instanceof Merchant && ((Merchant) v.getTag()).getId().equals(id) && v.hasOnClickListeners())
                .performClick();
        Activity details = waitForNextActivity();
        assertTrue(details instanceof ActivityNto2MerchantDetails);
        return details;
    }

    /** The first shown view of the activity that the test picks, once it appears. */
    private View waitForShown(Activity activity, Predicate<View> pick) {
        // The one-slot array returns the match out of the lambda. The failure message is built
        // before the wait starts.
        View[] found = new View[1];
        waitUntil(() -> (found[0] = findShown(activity.getWindow().getDecorView(), pick)) != null, TIMEOUT_MS,
                "not shown on " + describe(activity) + ": " + visibleTexts(activity));
        return found[0];
    }

    /**
     * Pre-order, depth-first search: a parent is tested before its children, so a matching
     * container wins over a matching child. Hidden subtrees are skipped through isShown.
     */
    private static View findShown(View view, Predicate<View> pick) {
        if (!view.isShown()) return null;
        if (pick.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = findShown(((ViewGroup) view).getChildAt(i), pick);
                if (hit != null) return hit;
            }
        return null;
    }
}
