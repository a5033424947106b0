/*
 * Robolectric tests that drive the add-on screens and the data layer against the backend store the
 * tests share. The fields record the seeded prepaid balance and postpaid bill when each test
 * instance is built, and the @After method puts them back and empties both lines' active add-ons
 * so later tests start from the seed. openAddonSheet goes from sign-in to the add-ons tab, opens
 * the chosen list and taps the row that addonRow finds, returning the details sheet. The last two
 * tests swap backend endpoints for their run and restore them in finally blocks.
 */
package com.selnenia.vivabahrain.feature.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.MainScreenTest;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.addons.revamp.ActivityAddonsMain;
import com.selnenia.vivabahrain.feature.addons.revamp.ActivityAddonsSuccess;
import com.selnenia.vivabahrain.feature.addons.revamp.element.BottomSheetDialogAddonDetails;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonCategory;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;
import com.selnenia.vivabahrain.feature.mainscreen.addons.adapter.AdapterAddonsMain;
import com.selnenia.vivabahrain.feature.mainscreen.addons.fragment.FragmentAddons;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;

import backend.Account;
import backend.AddonEndpoints;
import backend.BackendServer;
import backend.SignInEndpoints;

/** Add-on details from the add-ons tab: the sheet activates an add-on and deactivates an active one; an active add-on is not activated again. */
public class AddonDetailsTest extends AppTestBase {

    /**
     * JUnit 4 builds a new instance for each test method, so these values are read from the store
     * before that test changes anything.
     */
    private final Account.Line prepaid = backend.store.account(PREPAID).line(PREPAID);
    private final Account.Line postpaid = backend.store.account(POSTPAID).line(POSTPAID);
    private final BigDecimal balance = prepaid.balance, due = postpaid.amountDue;

    /** Gives the seeded lines their balance, bill and add-ons back (the other tests read them). */
    @After
    public void giveTheLinesBack() {
        prepaid.balance = balance;
        postpaid.amountDue = due;
        // Clearing the map removes add-ons activated through the sheet or put in directly by a
        // test, for both lines.
        AddonEndpoints.lineAddons(backend.store, PREPAID).active.clear();
        AddonEndpoints.lineAddons(backend.store, POSTPAID).active.clear();
    }

    @Test
    public void addonOfTheTabIsActivatedFromItsSheet() {
        // The add-on is opened from the buy list, so its sheet's action button activates it.
        Dialog sheet = openAddonSheet("ADD-DATA-5", R.id.viewBuyAddons);
        sheet.findViewById(R.id.btnAddonAct).performClick();

        Activity success = waitForNextActivity();
        assertTrue(describe(success), success instanceof ActivityAddonsSuccess);
        // The default of 0 makes the assertion fail when the success screen was started without
        // the ACTIVATE extra.
        assertEquals(1, success.getIntent().getIntExtra("ACTIVATE", 0));
        assertFalse(sheet.isShowing());
        assertTrue(AddonEndpoints.lineAddons(backend.store, PREPAID).active.containsKey("ADD-DATA-5"));
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // 8.00 and 8.000 would differ; the balance must have dropped by exactly 2.000.
        assertEquals(0, balance.subtract(new BigDecimal("2.000")).compareTo(prepaid.balance));
    }

    @Test
    public void activeAddonOfTheTabIsDeactivatedOnceConfirmed() {
        // Marking the add-on active before the screen opens makes it appear in the my add-ons
        // list, where the same button deactivates it.
        AddonEndpoints.lineAddons(backend.store, PREPAID).active.put("ADD-DATA-5", "01/01/2026");
        Dialog sheet = openAddonSheet("ADD-DATA-5", R.id.viewMyAddons);
        sheet.findViewById(R.id.btnAddonAct).performClick();
        // The confirmation dialog opens over the sheet, so the latest dialog is the confirmation
        // and btnOk confirms the deactivation.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();

        Activity success = waitForNextActivity();
        assertTrue(describe(success), success instanceof ActivityAddonsSuccess);
        assertEquals(1, success.getIntent().getIntExtra("DEACTIVATE", 0));
        assertFalse(AddonEndpoints.lineAddons(backend.store, PREPAID).active.containsKey("ADD-DATA-5"));
    }

    @Test
    public void activeAddonIsNotActivatedAgain() {
        // The data layer needs a signed-in session before it can call the backend directly.
        signIn(POSTPAID, POSTPAID_PASSWORD);
        // The same add-on is activated twice in a row through the data layer, with no UI involved.
        DataResult first = DataAccess.getInstance().activateAddonNative(POSTPAID, "ADD-ROAM-GCC", true);
        DataResult second = DataAccess.getInstance().activateAddonNative(POSTPAID, "ADD-ROAM-GCC", true);

        assertTrue(first.succeeded());
        // The second call must fail with an API error from the backend, not with a transport
        // failure.
        assertTrue(second.failedWithApiError());
        assertEquals("Already active", second.getApiError().errorTitle);
    }

    /** A category tapped on a screen too short to lay out the add-ons below the tabs: scrolled to, they are that category's. */
    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void categoryTappedAboveTheUnshownAddonsListsItsAddons() {
        // The qualifiers give a 400dp tall screen, so only the first rows of the list fit.
        ActivityMainScreen main = openMainScreen(PREPAID, PREPAID_PASSWORD);
        main.findViewById(R.id.llTabFour).performClick();
        waitUntil(() -> MainScreenTest.top(main) instanceof FragmentAddons, TIMEOUT_MS, "add-ons not shown");
        // The list is a private field of the fragment, read by reflection.
        RecyclerView list = ReflectionHelpers.getField(MainScreenTest.top(main), "rvAddons");
        // The category tabs are the row at adapter position 1; the wait ends once that row is
        // bound.
        waitUntil(() -> list.getAdapter() instanceof AdapterAddonsMain && list.findViewHolderForAdapterPosition(1) != null, TIMEOUT_MS,
                "no category tabs: " + visibleTexts(main));
        // This checks the setup: if position 2 were already laid out, the test would not cover a
        // tap on a category whose add-ons are not yet shown.
        assertNull("the add-ons are laid out: " + visibleTexts(main), list.findViewHolderForAdapterPosition(2));
        ViewGroup tabs = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.llTabs);
        // Each tab's tag is cast to StcAddonCategory, so every child of llTabs must carry one; the
        // tab labelled Data is clicked.
        for (int i = 0; i < tabs.getChildCount(); i++)
            if ("Data".equals(((StcAddonCategory) tabs.getChildAt(i).getTag()).getLabel())) tabs.getChildAt(i).performClick();

        // Scrolling lays out position 2 for the first time, after the category was chosen.
        list.scrollToPosition(2);
        waitUntil(() -> visibleTexts(main).contains("Data 5 GB"), TIMEOUT_MS, "data add-ons not listed: " + visibleTexts(main));
        // An add-on outside the Data category must not be listed, which shows the list was built
        // for the tapped category and not the default one.
        assertFalse(visibleTexts(main).toString(), visibleTexts(main).contains("International 60 min"));
    }

    /** The add-ons screen whose add-ons fail to load while the line's own offer loads: the error shows, and again when reloaded from it. */
    @Test
    public void addonsFailingBesideTheLinesOfferShowTheirErrorAlsoOnReload() {
        // on returns the handler it replaces, which the finally block puts back.
        BackendServer.Endpoint addons = backend.on("addons", r -> SignInEndpoints.error("Try again later", "Your add-ons could not be loaded."));
        // The one-element array lets the lambda call the replaced handler, which is only known
        // after on has returned.
        BackendServer.Endpoint[] offers = new BackendServer.Endpoint[1];
        // The replacement runs the replaced handler and adds one more offer to its JSON reply.
        offers[0] = backend.on("addons/btl-addons", r -> ((JSONObject) offers[0].handle(r)).put("available_addons", new JSONArray()
                .put(new JSONObject().put("part_code", "ADD-BTL-3").put("display_name", "Weekend Data 3 GB").put("category", "data")
                        .put("validity", "2 days").put("price", 1.0).put("recurrence", "onetime"))));
        try {
            signIn(PREPAID, PREPAID_PASSWORD);
            Activity screen = startActivity(new Intent(RuntimeEnvironment.getApplication(), ActivityAddonsMain.class));
            Fragment fragment = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragmentAddons);
            String error = "Something went wrong. Tap to reload.";
            // The wait ends only when the error is shown and the offer has loaded into the
            // fragment's btlAddons field, so both replies have been handled.
            waitUntil(() -> visibleTexts(screen).contains(error) && ReflectionHelpers.getField(fragment, "btlAddons") != null, TIMEOUT_MS,
                    "no error: " + visibleTexts(screen));

            TextView reload = screen.findViewById(R.id.txtErrorMajorDesc);
            ((Spanned) reload.getText()).getSpans(0, reload.length(), ClickableSpan.class)[0].onClick(reload);
            // The error must disappear as soon as reload is tapped.
            assertFalse(visibleTexts(screen).contains(error));
            waitUntil(() -> visibleTexts(screen).contains(error), TIMEOUT_MS, "no error after the reload: " + visibleTexts(screen));
            // Running another second and checking again makes sure nothing replaces the error
            // after it comes back.
            runFor(1000);
            assertTrue(visibleTexts(screen).toString(), visibleTexts(screen).contains(error));
        } finally {
            // Both handlers are restored even when an assertion fails, so other tests get the
            // normal replies.
            backend.on("addons", addons);
            backend.on("addons/btl-addons", offers[0]);
        }
    }

    /** From the app's start: the main screen's add-ons tab, its buy or my add-ons list, then a tap on the add-on's row; its details sheet. */
    private Dialog openAddonSheet(String partCode, int list) {
        ActivityMainScreen main = openMainScreen(PREPAID, PREPAID_PASSWORD);
        main.findViewById(R.id.llTabFour).performClick();
        // This add-on's name shows once the add-ons have loaded, before a list is chosen.
        waitUntil(() -> visibleTexts(main).contains("Data 20 GB Monthly"), TIMEOUT_MS, "add-ons not listed: " + visibleTexts(main));
        main.findViewById(list).performClick();
        // Holds the row found inside the lambda, whose assignment is also the wait's condition.
        View[] row = new View[1];
        waitUntil(() -> (row[0] = addonRow(main.getWindow().getDecorView(), partCode)) != null, TIMEOUT_MS,
                partCode + " not listed: " + visibleTexts(main));
        row[0].performClick();
        // Tapping the row shows the sheet, so the latest dialog is that sheet.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialogAddonDetails);
        return sheet;
    }

    /**
     * Depth-first search that skips views which are not shown and returns the first visible view,
     * in child order, that is tagged with an StcAddon of this part code and has a click listener.
     */
    private static View addonRow(View view, String partCode) {
        if (!view.isShown()) return null;
        if (view.getTag() instanceof StcAddon && view.hasOnClickListeners()
                && ((StcAddon) view.getTag()).getPartCode().equals(partCode)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = addonRow(((ViewGroup) view).getChildAt(i), partCode);
                if (hit != null) return hit;
            }
        return null;
    }
}
