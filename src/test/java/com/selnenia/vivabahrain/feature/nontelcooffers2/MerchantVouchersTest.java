package com.selnenia.vivabahrain.feature.nontelcooffers2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.MainScreenTest;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.nontelcooffers.ActivityNtoVoucherRedeem;
import com.selnenia.vivabahrain.feature.nontelcooffers.ActivityNtoVoucherRedeemError;
import com.selnenia.vivabahrain.feature.nontelcooffers.ActivityNtoVoucherTerms;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.MerchantVoucher;
import com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers.ActivityCVRedeemed;
import com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers.ActivityCv;
import com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers.ActivityCvDetails;
import com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers.model.ClaimOption;
import com.selnenia.vivabahrain.data.providers.ParseProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.AddonEndpoints;

/** Merchant vouchers: a voucher is redeemed with the merchant's PIN, once; a claim voucher with the option chosen. */
public class MerchantVouchersTest extends AppTestBase {

    @Test
    public void voucherIsRedeemedWithTheMerchantsPin() {
        signIn(PREPAID, PREPAID_PASSWORD);
        // As the rewards tab opens a merchant (FragmentNtoMerchants.onMerchantSelected): the merchant of the deals list.
        Merchant cafe = null;
        for (Merchant m : ((ParseProvider.MerchantsResult) DataAccess.getInstance().getNonTelcoOffers(true).getData()).merchants)
            if (m.getId().equals("M100")) cafe = m;
        Activity details = startActivity(new Intent(RuntimeEnvironment.getApplication(),
                ActivityNto2MerchantDetails.class).putExtra("Merchant", cafe));
        waitForView(details, R.id.txtViewTerms).performClick();
        Activity terms = waitForNextActivity();
        assertTrue(terms instanceof ActivityNtoVoucherTerms);
        terms.findViewById(R.id.btnRedeemNow).performClick();
        Activity pinScreen = waitForNextActivity();
        assertTrue(pinScreen instanceof ActivityNtoVoucherRedeem);

        typePin(pinScreen, "9999");
        TextView invalid = pinScreen.findViewById(R.id.txtInvalidPin);
        waitUntil(() -> invalid.getVisibility() == View.VISIBLE, TIMEOUT_MS, "a wrong PIN was not refused");

        // As the cashier does after a refused PIN: a tap on the boxes clears them, then the right PIN.
        pinScreen.findViewById(R.id.edtPin1).performClick();
        typePin(pinScreen, "1234");
        runFor(2000);
        Activity code = waitForNextActivity();
        assertTrue(code instanceof ActivityNto2DmVoucherRedeemSharedPinCode);
        assertNotNull(AddonEndpoints.redemptions(backend.store).get(PREPAID + "|T1|R1"));
    }

    @Test
    public void claimVoucherFromTheMenuLinkIsClaimedWithTheChosenOption() {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
        main.openNativeScreen("claimvouchers", DataAccess.getInstance().getCurrentProfile());
        Activity list = waitForNextActivity();
        assertTrue(list instanceof ActivityCv);
        View[] row = new View[1];
        waitUntil(() -> (row[0] = tagged(list.getWindow().getDecorView(), Merchant.class)) != null, TIMEOUT_MS, "no voucher listed");
        row[0].performClick();
        Activity details = waitForNextActivity();
        assertTrue(details instanceof ActivityCvDetails);

        View drinks = tagged(details.findViewById(R.id.llViewOptions), ClaimOption.class, "drink");
        ((View) drinks.findViewById(R.id.clViewContainer)).performClick();
        details.findViewById(R.id.btnClaim).performClick();

        Activity claimed = waitForNextActivity();
        assertTrue(claimed instanceof ActivityCVRedeemed);
        assertTrue(visibleTexts(claimed).contains("Two soft drinks"));
        assertNotNull(AddonEndpoints.redemptions(backend.store).get(PREPAID + "|T4|R4"));
    }

    @Test
    public void voucherRedeemedTwiceIsRefused() {
        signIn(PREPAID, PREPAID_PASSWORD);
        DataResult first = DataAccess.getInstance().redeemNonTelcoOffer("T2", "R2", "M100", "1234", true);
        DataResult second = DataAccess.getInstance().redeemNonTelcoOffer("T2", "R2", "M100", "1234", true);

        assertTrue(first.succeeded());
        assertTrue(second.failedWithApiError());
        assertEquals("Already redeemed", second.getApiError().errorTitle);
    }

    private void typePin(Activity screen, String pin) {
        int[] ids = {R.id.edtPin1, R.id.edtPin2, R.id.edtPin3, R.id.edtPin4};
        for (int i = 0; i < 4; i++) ((EditText) screen.findViewById(ids[i])).setText(pin.substring(i, i + 1));
    }

    /** The first shown view with this id that the app tagged with its voucher, once it appears. */
    private View waitForView(Activity activity, int id) {
        View[] found = new View[1];
        waitUntil(() -> (found[0] = findShown(activity.getWindow().getDecorView(), id)) != null, TIMEOUT_MS,
                "no view " + activity.getResources().getResourceEntryName(id) + " on " + describe(activity));
        return found[0];
    }

    /** The first view under root whose tag is of this type (and, for claim options, this action). */
    private static View tagged(View view, Class<?> type, String... action) {
        Object tag = view.getTag();
        if (type.isInstance(tag) && (action.length == 0 || ((ClaimOption) tag).getAction().equals(action[0]))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = tagged(((ViewGroup) view).getChildAt(i), type, action);
                if (hit != null) return hit;
            }
        return null;
    }

    private static View findShown(View view, int id) {
        if (!view.isShown()) return null;
        if (view.getId() == id && view.getTag() instanceof MerchantVoucher) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = findShown(((ViewGroup) view).getChildAt(i), id);
                if (hit != null) return hit;
            }
        return null;
    }
}
