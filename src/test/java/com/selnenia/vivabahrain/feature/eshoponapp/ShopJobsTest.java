/*
 * Drives the app's shop from end to end under Robolectric. Each test signs in and opens the shop
 * tab or a main-screen link, taps views by the text they show, and waits on the screen's visible
 * texts until the backend's answers appear. The click helpers search a window's view tree with
 * find and climb to the nearest clickable parent; dialogs are searched through their own window.
 * Tests share the backend's state: carts, paymentsApproved, endpoint overrides, balances and
 * account lines. Tests change that state and put it back in finally blocks or the @After method so
 * later tests find the shop as before. Card payments finish by handing the payment form's WebView
 * client the redirect URL and returning the form's result to the screen that opened it.
 */
package com.selnenia.vivabahrain.feature.eshoponapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.vivabahrain.ActivityCodeScanner;
import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.MainScreenTest;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.digitalgiftcards.ActivityDgcReceipt;
import com.selnenia.vivabahrain.feature.ekyc.EkycScan;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityEsimIaSignature;
import com.selnenia.vivabahrain.feature.eshoponapp.crosssell.ActivityEoaCrossSellDeviceConfig;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.fragment.FragmentEoaHomepage;
import com.selnenia.vivabahrain.feature.eshoponapp.revamp.productlisting.ActivityProductListing;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Account;
import backend.BackendServer;

import backend.ShopEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shop's jobs, each from the main screen's shop tab after sign-in (or the guest main screen). */
public class ShopJobsTest extends AppTestBase {

    /**
     * Runs after every test: several tests set paymentsApproved to true before their payment is
     * checked, so it is put back here, otherwise the next test would find every payment approved.
     */
    @After
    public void banksDeclineAgain() {
        ShopEndpoints.paymentsApproved = false;
    }

    /** The main screen's shop tab, once its sections show. */
    private ActivityMainScreen shopTab() {
        // Signs in with the prepaid account and returns its main screen.
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
        // llTabTwo is the tab the shop homepage fragment is shown from.
        main.findViewById(R.id.llTabTwo).performClick();
        // Both conditions are needed: the shop fragment can be on top before its sections have
        // loaded, so the method returns only once a section title is visible.
        waitUntil(() -> MainScreenTest.top(main) instanceof FragmentEoaHomepage && visibleTexts(main).contains("Smartphones"),
                TIMEOUT_MS, "shop not shown: " + visibleTexts(main));
        return main;
    }

    /** Clicks the view that shows a text (or its nearest clickable parent), as a user's tap would. */
    public static void click(Activity activity, String text) {
        // Searches from the activity's decor view, which holds only the activity's own window; a
        // text on a dialog needs the overload below called with the dialog window's decor view.
        click(activity.getWindow().getDecorView(), text);
    }

    /** Clicks the view under a window's root (a screen or a sheet) that shows a text. */
    public static void click(View root, String text) {
        // Fails the test at once with the missing text rather than returning quietly.
        View view = find(root, text);
        if (view == null) throw new AssertionError("no '" + text + "' shown");
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    /** Lets the screen's window draw its first frame, as a device does before the shop's answer (held by the test) comes in. */
    public static void drawFirstFrame(Activity activity) {
        // Advances the main looper by 100 ms of Robolectric's clock, running the layout, drawing
        // and posted work due by then; callers run it while holding the shop's cart so the
        // backend's answer is still pending.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /**
     * Depth-first search in child order that returns the first visible TextView whose trimmed text
     * equals the given text exactly, or null; for example " Sort " matches "Sort" but "Sort by"
     * does not, and a hidden view's whole subtree is skipped.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText().toString().trim())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void shopTabShowsTheShopsSections() {
        ActivityMainScreen main = shopTab();
        // The gift card section loads after the device sections, so it is waited for on its own
        // before the snapshot below.
        waitUntil(() -> visibleTexts(main).contains("PlayNet"), TIMEOUT_MS, "gift cards not shown: " + visibleTexts(main));
        List<String> texts = visibleTexts(main);
        // Checks sections of three kinds at once: the SIM order entry, a plan with its price, and
        // a second device category.
        assertTrue(texts.toString(), texts.containsAll(List.of("Order a SIM", "Postpaid 15", "BHD 15.000", "Tablets")));
    }

    @Test
    public void devicesBrowsedByCategorySortAndBrand() {
        ActivityMainScreen main = shopTab();
        click(main, "Smartphones");
        // The tap on a category starts the product listing, which the test then drives.
        Activity listing = waitForNextActivity();
        assertEquals(ActivityProductListing.class, listing.getClass());
        waitUntil(() -> visibleTexts(listing).contains("Galaxy S24"), TIMEOUT_MS, "no phones: " + visibleTexts(listing));
        click(listing, "Sort");
        // The sort options are shown in a dialog, so the search runs on the latest dialog's
        // window.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Price: high to low");
        // visibleTexts lists texts in screen order, so comparing the two indexes checks the
        // listing's order after sorting from high to low.
        waitUntil(() -> visibleTexts(listing).indexOf("iPhone 15") < visibleTexts(listing).indexOf("Galaxy S24"), TIMEOUT_MS, "not sorted: " + visibleTexts(listing));
        click(listing, "Brand: All");
        // Choosing one brand must drop the other brand's phone from the listing while keeping the
        // chosen brand's phone.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Apple");
        waitUntil(() -> visibleTexts(listing).contains("iPhone 15") && !visibleTexts(listing).contains("Galaxy S24"), TIMEOUT_MS, "not by brand: " + visibleTexts(listing));
        // the brand stays chosen in another category
        click(listing, "Tablets");
        // The listing switches category in place; the test waits for a tablet of the chosen brand
        // to appear.
        waitUntil(() -> visibleTexts(listing).contains("iPad Air"), TIMEOUT_MS, "no tablets: " + visibleTexts(listing));
    }

    @Test
    public void brandsListingSortedWhileItsFirstCategoryLoadsComesSorted() {
        // Opened once the sort has been chosen; the held devices request waits on it.
        CountDownLatch sorted = new CountDownLatch(1);
        AtomicInteger asked = new AtomicInteger();
        // One-element array so the wrapper lambda can call the endpoint it replaces; backend.on is
        // used here as returning that endpoint, which the finally block puts back.
        BackendServer.Endpoint[] devices = new BackendServer.Endpoint[1];
        // the listing's first answer picks its first category, whose devices are asked for again: that answer waits for the sort
        devices[0] = backend.on("selfcareapi/devices", r -> {
            // The first devices request passes straight through; each later one waits for the
            // sort, at most TIMEOUT_MS, and then answers anyway.
            if (asked.incrementAndGet() > 1) sorted.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            return devices[0].handle(r);
        });
        try {
            // the shop's link to a brand (Samsung)
            Activity listing = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "eshop/listing?brand=10");
            assertEquals(ActivityProductListing.class, listing.getClass());
            // Waits until the held second request has been made and the sort control has a
            // listener, so the sort is chosen while the category's devices are still pending.
            waitUntil(() -> asked.get() > 1 && listing.findViewById(R.id.clFilterSort).hasOnClickListeners(), TIMEOUT_MS,
                    "no sort: " + visibleTexts(listing));
            click(listing, "Sort");
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Price: low to high");
            // Releases the held answer only after the sort choice, so the answer arrives into a
            // listing that is already set to sort from low to high.
            sorted.countDown();
            waitUntil(() -> visibleTexts(listing).containsAll(List.of("Galaxy A55", "Galaxy S24")), TIMEOUT_MS, "no phones: " + visibleTexts(listing));
            // With low to high, the cheaper phone must be listed first once the late answer is
            // shown.
            assertTrue(visibleTexts(listing).toString(), visibleTexts(listing).indexOf("Galaxy A55") < visibleTexts(listing).indexOf("Galaxy S24"));
        } finally {
            // Opened again in finally so a failed assertion never leaves a devices request
            // blocked; counting down a latch already at zero does nothing.
            sorted.countDown();
            // Restores the unwrapped endpoint so later tests get plain answers.
            backend.on("selfcareapi/devices", devices[0]);
        }
    }

    @Test
    public void phoneInInstalmentsWithAnotherPlanAddedToTheCart() {
        // Empties every cart so this test's cart shows only what it adds.
        ShopEndpoints.carts(backend.store).clear();
        ActivityMainScreen main = shopTab();
        click(main, "Smartphones");
        Activity listing = waitForNextActivity();
        waitUntil(() -> visibleTexts(listing).contains("Galaxy S24"), TIMEOUT_MS, "no phones: " + visibleTexts(listing));
        click(listing, "Galaxy S24");
        Activity config = waitForNextActivity();
        assertEquals(ActivityEoaDeviceConfig.class, config.getClass());
        waitUntil(() -> visibleTexts(config).contains("Violet"), TIMEOUT_MS, "device not shown: " + visibleTexts(config));
        // colour, monthly over 24 months, a new plan: the shop offers its cheapest one with a number
        for (String choice : List.of("Violet", "Pay monthly", "24 months", "New mobile plan")) {
            // each choice shows once the one before it has been taken (some ask the shop)
            waitUntil(() -> visibleTexts(config).contains(choice), TIMEOUT_MS, "no " + choice + ": " + visibleTexts(config));
            click(config, choice);
            // Gives the choice's requests and redraw time before the next choice is looked for.
            runFor(300);
        }
        // Once a new plan is chosen the configuration screen proposes a plan before the test
        // changes it.
        waitUntil(() -> visibleTexts(config).contains("Postpaid 15"), TIMEOUT_MS, "no plan offered: " + visibleTexts(config));
        click(config, "Change plan");
        Activity plans = waitForNextActivity();
        assertEquals(ActivityEoaDevicePlans.class, plans.getClass());
        waitUntil(() -> visibleTexts(plans).contains("Postpaid 25"), TIMEOUT_MS, "no plans: " + visibleTexts(plans));
        // Several plans each show a "Get this plan" button; findViewsWithText collects them in
        // view-tree order, and index 1 is the second plan, the one the next wait expects on the
        // configuration screen.
        java.util.ArrayList<View> get = new java.util.ArrayList<>();
        plans.getWindow().getDecorView().findViewsWithText(get, "Get this plan", View.FIND_VIEWS_WITH_TEXT);
        get.get(1).performClick();
        // Delivers the plans screen's result to the configuration screen, as finishing it on a
        // device would.
        returnResult(config, plans);
        // 12.459 a month for the phone (299.000 / 24) and 25.000 for the plan
        waitUntil(() -> visibleTexts(config).containsAll(List.of("Postpaid 25", "37.459")), TIMEOUT_MS, "plan not changed");
        Activity cart;
        // Holding the prepaid account's cart keeps the backend's cart answer waiting while the
        // cart screen starts and draws its first frame, as on a device.
        synchronized (ShopEndpoints.cart(backend.store, "account:" + PREPAID)) {
            click(config, "Add to cart");
            cart = waitForNextActivity();
            assertEquals(ActivityEoaCart.class, cart.getClass());
            drawFirstFrame(cart);
        }
        // The cart must show the phone's monthly price both alone and with its currency, along
        // with the contract length, variant and plan.
        waitUntil(() -> visibleTexts(cart).containsAll(List.of("Samsung Galaxy S24", "256GB violet", "24 months contract", "12.459", "12.459 BHD", "Postpaid 25")),
                TIMEOUT_MS, "cart not shown: " + visibleTexts(cart));
        // the cart offers the accessories for the phone: earbuds bought outright join it
        click(cart, "Pixel Buds Pro");
        // A tap on an offered accessory opens its own configuration screen.
        Activity crossSell = waitForNextActivity();
        assertEquals(ActivityEoaCrossSellDeviceConfig.class, crossSell.getClass());
        click(crossSell, "White");
        runFor(300);
        // The outright price option is chosen by its shown amount.
        click(crossSell, "75.90");
        runFor(300);
        Activity both;
        // Held again because adding from the accessory screen opens a new cart screen that asks
        // the backend for the cart.
        synchronized (ShopEndpoints.cart(backend.store, "account:" + PREPAID)) {
            click(crossSell, "Add to cart");
            both = waitForNextActivity();
            drawFirstFrame(both);
        }
        // The new cart must list both the accessory and the phone added earlier.
        waitUntil(() -> visibleTexts(both).containsAll(List.of("Google Pixel Buds Pro", "Samsung Galaxy S24")), TIMEOUT_MS, "no earbuds");
    }

    /** The prepaid customer's cart with a phone in it, opened from the main screen's link. */
    private Activity openCartWithAPhone() {
        // Signing in first makes the direct DataAccess call below add to the prepaid account's
        // cart.
        signIn(PREPAID, PREPAID_PASSWORD);
        // Cleared before adding, so the cart holds exactly one phone.
        ShopEndpoints.carts(backend.store).clear();
        // The same request ShopRulesTest's addPhone makes: the 256gb black phone, BHD 299.000
        // before VAT.
        assertTrue(DataAccess.getInstance().addToEoaCartNative("s", "101", null, null, null, null, "256gb", "black", null, null, null, false, true).succeeded());
        Activity cart;
        // the screen's first frame (its two pages) is drawn before the shop answers, as on a device: the cart's answer
        // waits while the test holds the cart
        synchronized (ShopEndpoints.cart(backend.store, "account:" + PREPAID)) {
            // the shop's menu target "cart"
            cart = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "eshop/cart");
            assertEquals(ActivityEoaCart.class, cart.getClass());
            // Still inside the hold, so the first frame is drawn with the cart's answer pending.
            drawFirstFrame(cart);
        }
        return cart;
    }

    @Test
    public void cartCheckedOutWithPromoCodeAddressAndCard() {
        Activity cart = openCartWithAPhone();
        // 328.90 is the phone's 299.000 plus 10% VAT of 29.900.
        waitUntil(() -> visibleTexts(cart).containsAll(List.of("Samsung Galaxy S24", "328.90", "Have a promo code?")), TIMEOUT_MS, "cart not shown: " + visibleTexts(cart));
        // the checkout button is as wide as its words
        TextView checkout = cart.findViewById(R.id.txtContinue);
        // The button must be at least as wide as its words measured with its own paint plus both
        // paddings, so the label is not cut off.
        assertTrue("checkout " + checkout.getWidth() + "px wide", checkout.getWidth() >= checkout.getPaint().measureText("Proceed to checkout") + checkout.getTotalPaddingLeft() + checkout.getTotalPaddingRight());
        click(cart, "Have a promo code?");
        // The promo code entry is a dialog, read right after the tap that opens it.
        Dialog promo = ShadowDialog.getLatestDialog();
        ((EditText) promo.findViewById(R.id.edtCode)).setText("SHOP10");
        promo.findViewById(R.id.txtCodeApply).performClick();
        // the total shown is the one the payment asks: 328.900 - 29.900
        waitUntil(() -> visibleTexts(cart).containsAll(List.of("Promo code applied: BHD 29.900 off", "299.00")), TIMEOUT_MS, "promo not applied: " + visibleTexts(cart));
        click(cart, "Proceed to checkout");
        // Gives the checkout step time to show its address entry before it is tapped.
        runFor(500);
        click(cart, "Add an address");
        runFor(1000);
        // The address form is the latest dialog once "Add an address" has been tapped.
        Dialog address = ShadowDialog.getLatestDialog();
        ((EditText) address.findViewById(R.id.edtHouse)).setText("12");
        ((EditText) address.findViewById(R.id.edtBuilding)).setText("3");
        ((EditText) address.findViewById(R.id.edtRoad)).setText("2803");
        ((EditText) address.findViewById(R.id.edtBlock)).setText("338");
        ((EditText) address.findViewById(R.id.edtAlternativeNumber)).setText("33000009");
        // The city picker opens its own dialog over the address form, so the latest dialog is now
        // the city list.
        address.findViewById(R.id.clCity).performClick();
        Dialog cities = ShadowDialog.getLatestDialog();
        click(cities.getWindow().getDecorView(), "Manama");
        cities.findViewById(R.id.btnCityConfirm).performClick();
        runFor(1000);
        // Continuing saves the address; the wait gives the save time before checkout.
        address.findViewById(R.id.btnContinue).performClick();
        runFor(1000);
        click(cart, "Checkout");
        // The payment sheet appears after the backend answers; polling the latest dialog for
        // btnPayment tells it apart from the earlier dialogs.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnPayment) != null, TIMEOUT_MS, "no payment sheet: " + visibleTexts(cart));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPayment).performClick();
        // The payment button opens the card form screen.
        Activity form = waitForNextActivity();
        // Set before the redirect is handled, so the payment status the app asks next comes back
        // approved; the @After method resets it.
        ShopEndpoints.paymentsApproved = true;
        WebView webView = form.findViewById(R.id.webview);
        // Stands in for the gateway's page sending the browser back: the WebView client is given
        // the form's REDIRECT_URL with a statusCode parameter appended.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, form.getIntent().getStringExtra("REDIRECT_URL") + "&statusCode=0");
        // Hands the form's result back to the cart, which then opens the receipt.
        returnResult(cart, form);
        Activity receipt = waitForNextActivity();
        assertEquals(ActivityEoaReceipt.class, receipt.getClass());
        waitUntil(() -> visibleTexts(receipt).contains("29.90 BHD"), TIMEOUT_MS, "no receipt: " + visibleTexts(receipt));
        // the paid order emptied the cart
        assertTrue(ShopEndpoints.carts(backend.store).get("account:" + PREPAID).items.isEmpty());
    }

    @Test
    public void refusedPromoCodeIsToldOnItsSheet() {
        Activity cart = openCartWithAPhone();
        waitUntil(() -> visibleTexts(cart).contains("Have a promo code?"), TIMEOUT_MS, "cart not shown: " + visibleTexts(cart));
        click(cart, "Have a promo code?");
        Dialog promo = ShadowDialog.getLatestDialog();
        ((EditText) promo.findViewById(R.id.edtCode)).setText("SPRING25");
        promo.findViewById(R.id.txtCodeApply).performClick();
        TextView refusal = promo.findViewById(R.id.txtErrorCode);
        // The refusal is shown on the promo sheet's own error text rather than on the cart.
        waitUntil(() -> refusal.getVisibility() == View.VISIBLE, TIMEOUT_MS, "promo code not refused");
        // the sheet's own delayed work has run
        runFor(500);
        // isShown also needs every ancestor visible, so this fails if the sheet itself was closed
        // or hidden by its delayed work.
        assertTrue("refusal not shown", refusal.isShown());
        assertEquals("This promo code is not valid.", refusal.getText().toString());
    }

    @Test
    public void giftCardBoughtByCard() {
        ActivityMainScreen main = shopTab();
        waitUntil(() -> visibleTexts(main).contains("PlayNet"), TIMEOUT_MS, "gift cards not shown: " + visibleTexts(main));
        // The tap on the main screen opens the gift card catalogue; the same name is tapped again
        // there to open the card's details.
        click(main, "PlayNet");
        Activity dgc = waitForNextActivity();
        waitUntil(() -> visibleTexts(dgc).contains("StreamBox"), TIMEOUT_MS, "catalogue not shown: " + visibleTexts(dgc));
        click(dgc, "PlayNet");
        Activity details = waitForNextActivity();
        waitUntil(() -> visibleTexts(details).contains("Bahrain"), TIMEOUT_MS, "no store: " + visibleTexts(details));
        click(details, "Bahrain");
        runFor(500);
        // Chooses the card's amount; each step waits for the screen to update before the next.
        click(details, "BHD 10.000");
        runFor(500);
        click(details, "Pay");
        runFor(500);
        // Pay opens the payment sheet as a dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btnPayment).performClick();
        Activity form = waitForNextActivity();
        // the card gateway's page sends the browser back to the app's redirect URL; the bank approves
        ShopEndpoints.paymentsApproved = true;
        WebView webView = form.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, form.getIntent().getStringExtra("REDIRECT_URL") + "&statusCode=0");
        // Here the form's result is delivered through Robolectric directly: the intent details
        // started for a result is taken and answered with the form's result code and intent.
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent,
                shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        Activity receipt = waitForNextActivity();
        assertEquals(ActivityDgcReceipt.class, receipt.getClass());
        List<String> texts = visibleTexts(receipt);
        // The receipt must show both the card's amount and the 11.000 total.
        assertTrue(texts.toString(), texts.contains("BHD 10.000") && texts.contains("11.000"));
    }

    @Test
    public void searchLinkListsTheMatchingDevices() {
        // A search link opens the listing with the search already applied.
        Activity listing = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "eshop/listing?search=iPhone");
        assertEquals(ActivityProductListing.class, listing.getClass());
        waitUntil(() -> visibleTexts(listing).contains("iPhone 15"), TIMEOUT_MS, "no search result: " + visibleTexts(listing));
        // A phone that does not match the search must be absent.
        assertTrue(visibleTexts(listing).toString(), !visibleTexts(listing).contains("Galaxy S24"));
    }

    /** A search that finds devices of two categories heads them as all devices, and a reset of its filters keeps them all. */
    @Test
    public void searchAcrossCategoriesKeepsItsDevicesWhenTheFiltersAreReset() {
        Activity listing = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "eshop/listing?search=Apple");
        waitUntil(() -> visibleTexts(listing).contains("iPad Air"), TIMEOUT_MS, "no search result: " + visibleTexts(listing));
        // The results span two categories, so the header is not a single category's name.
        assertEquals("All devices", ((TextView) listing.findViewById(R.id.txtHeaderTitle)).getText().toString());
        // The offers filter leaves none of these results, which brings up the empty list with its
        // reset button.
        listing.findViewById(R.id.viewFilterOffers).findViewById(R.id.clFilterOffers).performClick();
        waitUntil(() -> visibleTexts(listing).contains("Reset Filters"), TIMEOUT_MS, "no empty list: " + visibleTexts(listing));
        click(listing, "Reset Filters");
        // After the reset both categories' matches must be back, so the reset kept the search.
        waitUntil(() -> visibleTexts(listing).containsAll(List.of("iPhone 15", "iPad Air")), TIMEOUT_MS, "search results lost: " + visibleTexts(listing));
    }

    @Test
    public void giftCardPaidFromTheBalanceOfATrustedPrepaidLine() {
        // The one-time code from sign-in is what establishTrustNative takes to trust the device,
        // which this balance payment relies on.
        String otp = ((ParseProvider.NativeLoginResult) signIn(PREPAID, PREPAID_PASSWORD).getData()).randomOTP;
        assertTrue(DataAccess.getInstance().establishTrustNative("Phone", 1, otp, false).succeeded());
        Account.Line line = backend.store.account(PREPAID).primaryLine();
        // Kept so the finally block can put the line's balance back for other tests.
        BigDecimal balance = line.balance;
        // BHD 3.300 with VAT, from the line's 3.250 and a recharge of 5.000
        line.balance = line.balance.add(new BigDecimal("5.000"));
        try {
            ActivityMainScreen main = shopTab();
            waitUntil(() -> visibleTexts(main).contains("StreamBox"), TIMEOUT_MS, "gift cards not shown: " + visibleTexts(main));
            click(main, "StreamBox");
            Activity dgc = waitForNextActivity();
            waitUntil(() -> visibleTexts(dgc).contains("PlayNet"), TIMEOUT_MS, "catalogue not shown: " + visibleTexts(dgc));
            click(dgc, "StreamBox");
            Activity details = waitForNextActivity();
            waitUntil(() -> visibleTexts(details).contains("Bahrain"), TIMEOUT_MS, "no store: " + visibleTexts(details));
            click(details, "Bahrain");
            runFor(500);
            click(details, "BHD 3.000");
            runFor(500);
            click(details, "Pay");
            runFor(500);
            Dialog sheet = ShadowDialog.getLatestDialog();
            // The balance option is found by the app's own string resource, so the test follows
            // whatever the resource says.
            click(sheet.getWindow().getDecorView(), getString(R.string.payment_deduct_from_balance));
            runFor(300);
            // With the balance option chosen, paying goes straight to the receipt with no card
            // form.
            sheet.findViewById(R.id.btnPayment).performClick();
            Activity receipt = waitForNextActivity();
            assertEquals(ActivityDgcReceipt.class, receipt.getClass());
            // 3.250 + 5.000 = 8.250 before paying; 8.250 - 3.300 = 4.950 after; compareTo ignores
            // scale, so 4.95 would match too.
            assertEquals(0, new BigDecimal("4.950").compareTo(line.balance));
        } finally {
            line.balance = balance;
        }
    }

    /**
     * Reads a string resource through Robolectric's application.
     */
    private static String getString(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void boughtSimActivatedFromItsBarcode() {
        // Empties carts so the cart reached at the end holds only this SIM order.
        ShopEndpoints.carts(backend.store).clear();
        ActivityMainScreen main = shopTab();
        click(main, "Activate your SIM");
        Activity tutorial = waitForNextActivity();
        // btn1 on the tutorial starts the code scanner for a result.
        tutorial.findViewById(R.id.btn1).performClick();
        waitForNextIntent(TIMEOUT_MS);
        // The scanner is never run; its intent is taken from the tutorial and answered below.
        Intent scan = shadowOf(tutorial).getNextStartedActivityForResult().intent;
        assertEquals(ActivityCodeScanner.class.getName(), scan.getComponent().getClassName());
        // the camera reads the barcode printed on the SIM card's holder
        shadowOf(tutorial).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("CODE", "8997302100000000011"));
        Activity simTypes = waitForNextActivity();
        // The next screen receives the SIM's number as its SIM_NUMBER extra; the test asserts the
        // number this code should give.
        assertEquals("33500011", simTypes.getIntent().getStringExtra("SIM_NUMBER"));
        // the screen takes a choice once the order's data has loaded
        waitUntil(() -> simTypes.findViewById(R.id.clPrepaid).hasOnClickListeners(), TIMEOUT_MS, "no line types");
        click(simTypes, "Prepaid");
        Activity plans = waitForNextActivity();
        assertEquals(ActivityEoaPlans.class, plans.getClass());
        waitUntil(() -> visibleTexts(plans).contains("Prepaid Flex 5"), TIMEOUT_MS, "no prepaid plans: " + visibleTexts(plans));
        // The first "Get this plan" found is taken.
        click(plans, "Get this plan");
        Activity numbers = waitForNextActivity();
        // Waits until an eight-character number is shown, the form the later checks need.
        waitUntil(() -> ((TextView) numbers.findViewById(R.id.txtNumberSelected)).getText().length() == 8, TIMEOUT_MS, "no number offered");
        // Kept to check the cart, receipt and My SIMs, and to remove the line afterwards.
        String number = ((TextView) numbers.findViewById(R.id.txtNumberSelected)).getText().toString();
        numbers.findViewById(R.id.btnContinue).performClick();
        // the holder's ID and details, then the signature step, which the SIM being activated goes through too
        EkycScan.allowCamera();
        // scanTheIdCard takes the holder through the ID steps and returns the details screen,
        // confirmed with btnContinue.
        Activity confirm = scanTheIdCard(waitForNextActivity(), R.id.btnContinue);
        confirm.findViewById(R.id.btnContinue).performClick();
        Activity signature = waitForNextActivity();
        assertEquals(ActivityEsimIaSignature.class, signature.getClass());
        // The signature screen shows a progress view while loading; it is tapped only once that is
        // gone.
        waitUntil(() -> !signature.findViewById(R.id.clProgress).isShown(), TIMEOUT_MS, "signature screen not ready");
        signature.findViewById(R.id.btn1).performClick();
        Activity cart = waitForNextActivity();
        assertEquals(ActivityEoaCart.class, cart.getClass());
        // the tutorial's BHD 0.300 off the plan's first month: 5.00 struck through, 4.70 upfront, 5.50 with VAT less 0.30
        waitUntil(() -> visibleTexts(cart).containsAll(List.of("Prepaid Flex 5", number, "5.00 BHD", "4.70 BHD", "5.20")), TIMEOUT_MS,
                "cart not shown: " + visibleTexts(cart));
        // Fetched before the try so the finally block can remove the line the activation adds.
        Account account = backend.store.account(PREPAID);
        try {
            click(cart, "Proceed to checkout");
            waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnPayment) != null,
                    TIMEOUT_MS, "no payment sheet: " + visibleTexts(cart));
            ShadowDialog.getLatestDialog().findViewById(R.id.btnPayment).performClick();
            Activity form = waitForNextActivity();
            // the gateway charges what the cart showed
            assertTrue(form.getIntent().getStringExtra("FORM_SUBMIT"), form.getIntent().getStringExtra("FORM_SUBMIT").contains("value=\"5.200\""));
            ShopEndpoints.paymentsApproved = true;
            WebView webView = form.findViewById(R.id.webview);
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, form.getIntent().getStringExtra("REDIRECT_URL") + "&statusCode=0");
            // Hands the form's result back to the cart, which then opens the receipt.
            returnResult(cart, form);
            Activity receipt = waitForNextActivity();
            assertEquals(ActivityEoaReceipt.class, receipt.getClass());
            waitUntil(() -> visibleTexts(receipt).containsAll(List.of(number, "Discount", "0.30", "5.20",
                            "We sent your order details to sara@example.com. Your SIM is activated and its line is ready to use.")),
                    TIMEOUT_MS, "no receipt: " + visibleTexts(receipt));
            // the activated number is a line of the account: My SIMs lists it
            Activity sims = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "mysims");
            // My SIMs lists the line with 973 in front of the eight-digit number.
            waitUntil(() -> visibleTexts(sims).contains("973" + number), TIMEOUT_MS, "line not listed: " + visibleTexts(sims));
        } finally {
            // the other tests find the prepaid account with its one line
            account.lines.removeIf(line -> line.msisdn.equals(number));
        }
    }
}
