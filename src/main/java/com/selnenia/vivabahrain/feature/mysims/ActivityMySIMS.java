/*
 * Shows the user's eSIMs and physical SIMs in two tabs, fetching both lists in one background call
 * and rendering the current tab's list as inflated rows. onCreate reads the starting tab from the
 * intent, binds views in loadComponents, then initialize starts loadSims, which shows placeholder
 * skeletons, fetches on a worker thread and posts the result back to the main looper. The fetched
 * lists are kept in allSims, so tab clicks re-render without fetching again, and simType records
 * the current tab for empty-state texts and reloads. Row buttons carry their SIM object as the
 * view tag, which the shared click listeners read back to start replace, switch-to-eSIM or install
 * flows.
 */
package com.selnenia.vivabahrain.feature.mysims;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.ControllerEsim;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.InitException;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetESimIa;
import com.selnenia.vivabahrain.feature.mysims.element.SheetMysimsPrices;
import com.selnenia.vivabahrain.feature.orders.element.BottomSheetContact;
import com.selnenia.vivabahrain.feature.replacesim.ActivityRsim;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimEligibility;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.util.ArrayList;

public class ActivityMySIMS extends ActionBarActivityBase {

    /**
     * Tab selector whose ordinal callers pass as the intent extra keyed by the enum's simple name,
     * so reordering the constants changes which tab an existing caller opens.
     */
    public enum SimType {
        ESIM,
        PHYSICAL_SIM
    }

    /**
     * Minimal activity requirements **
     */

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        // Returning true tells the base that the toolbar back press was handled after the screen
        // finished.
        finish();
        return true;
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_mysims;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle("");
        // The navigation icon is replaced only when an action bar was actually installed from the
        // toolbar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }
        changeStatusBarColor(R.color.colorwhite, false);
        // The extra is an ordinal and must be 0 (ESIM) or 1 (PHYSICAL_SIM); the default of 1
        // applies only when the key exists but holds no int. Without the extra, simType keeps its
        // field default PHYSICAL_SIM.
        if (getIntent() != null && getIntent().hasExtra(SimType.class.getSimpleName())) {
            simType = SimType.values()[getIntent().getIntExtra(SimType.class.getSimpleName(), 1)];
        }
        // Views must be bound before initialize, because loadSims immediately touches
        // swipeRefresh, viewTabs and both list containers.
        loadComponents();
        initialize();
    }

    /**
     * View references bound once in loadComponents; every display method assumes they are
     * non-null.
     */
    private SkeletonLayout skeletonTxtHeader;
    private SwipeRefreshLayout swipeRefresh;
    private View nsvEsims;
    private View nsvPhysicalSims;
    private LinearLayout llEsims;
    private LinearLayout llPhysicalSims;

    private View viewTabs;
    private ImageView ivTabEsims;
    private View llTabEsims;
    private TextView txtTabESims;
    private View llTabPhysicalSims;
    private TextView txtTabPhysicalSims;

    private void loadComponents() {
        skeletonTxtHeader = findViewById(R.id.skeletonTxtHeader);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        nsvEsims = findViewById(R.id.nsvEsims);
        nsvPhysicalSims = findViewById(R.id.nsvPhysicalSims);
        // The list container is searched inside nsvEsims because the tab bar uses the same id for
        // its eSIM tab, so a lookup on the whole activity could return the wrong view.
        llEsims = nsvEsims.findViewById(R.id.llEsims);
        llPhysicalSims = findViewById(R.id.llPhysicalSims);

        viewTabs = findViewById(R.id.viewTabs);
        // Tab widgets are searched inside viewTabs for the same reason, so ids such as llEsims
        // resolve to the tab and not the list.
        ivTabEsims = viewTabs.findViewById(R.id.ivEsims);
        llTabEsims = viewTabs.findViewById(R.id.llEsims);
        txtTabESims = viewTabs.findViewById(R.id.txtEsims);
        llTabPhysicalSims = viewTabs.findViewById(R.id.llSims);
        txtTabPhysicalSims = viewTabs.findViewById(R.id.txtSims);
    }

    private void initialize() {
        loadSims();
        swipeRefresh.setOnRefreshListener(() -> {
            // The pull indicator is stopped at once because loadSims shows its own skeletons and
            // disables the swipe until the result arrives.
            swipeRefresh.setRefreshing(false);
            loadSims();
        });
        // Hidden at start; only displayPhysicalSims decides whether the no-eSIM disclaimer
        // appears.
        findViewById(R.id.viewSimsDisclaimerInfo).setVisibility(View.GONE);
        llTabEsims.setOnClickListener(clickListenerEsimsTab);
        llTabPhysicalSims.setOnClickListener(clickListenerPhysicalSimsTab);
    }

    /**
     * Loading state: tabs hidden, the eSIM scroll area shown with two placeholder rows, swipe
     * disabled so no second load starts while one runs, and any previous error view hidden.
     */
    private void displaySkeletons() {
        viewTabs.setVisibility(View.GONE);
        nsvEsims.setVisibility(View.VISIBLE);
        nsvPhysicalSims.setVisibility(View.GONE);
        nsvEsims.setVisibility(View.VISIBLE);
        swipeRefresh.setEnabled(false);
        findViewById(R.id.viewError).setVisibility(View.GONE);
        skeletonTxtHeader.setVisibility(View.VISIBLE);
        skeletonTxtHeader.showSkeleton();
        findViewById(R.id.viewEsimDisclaimerInfo).setVisibility(View.GONE);

        // Placeholder rows reuse the real eSIM row layout with its icon, arrow and click area
        // hidden and skeletons shown over the text; loadSims clears them when the result arrives.
        llEsims.removeAllViews();
        View viewEsim = getLayoutInflater().inflate(R.layout.view_esim_ia, null);
        ((SkeletonLayout) viewEsim.findViewById(R.id.skeletonViewEsimLabel)).showSkeleton();
        viewEsim.findViewById(R.id.ivEsimIa).setVisibility(View.GONE);
        viewEsim.findViewById(R.id.viewClick).setVisibility(View.GONE);
        viewEsim.findViewById(R.id.ivArrow).setVisibility(View.GONE);
        ((SkeletonLayout) viewEsim.findViewById(R.id.skeletonIvPlanIcon)).showSkeleton();
        ((SkeletonLayout) viewEsim.findViewById(R.id.skeletonTxtPlanLine)).showSkeleton();
        ((SkeletonLayout) viewEsim.findViewById(R.id.skeletonTxtPlanName)).showSkeleton();
        llEsims.addView(viewEsim);

        // A second identical placeholder, so the loading screen shows two rows.
        View viewEsim2 = getLayoutInflater().inflate(R.layout.view_esim_ia, null);
        ((SkeletonLayout) viewEsim2.findViewById(R.id.skeletonViewEsimLabel)).showSkeleton();
        viewEsim2.findViewById(R.id.ivEsimIa).setVisibility(View.GONE);
        viewEsim2.findViewById(R.id.viewClick).setVisibility(View.GONE);
        viewEsim2.findViewById(R.id.ivArrow).setVisibility(View.GONE);
        ((SkeletonLayout) viewEsim2.findViewById(R.id.skeletonIvPlanIcon)).showSkeleton();
        ((SkeletonLayout) viewEsim2.findViewById(R.id.skeletonTxtPlanLine)).showSkeleton();
        ((SkeletonLayout) viewEsim2.findViewById(R.id.skeletonTxtPlanName)).showSkeleton();
        llEsims.addView(viewEsim2);

        // The info sheet reads prices from allSims, so its listener is removed while loading and
        // attached again only after a successful fetch.
        findViewById(R.id.ivInfo).setOnClickListener(null);
    }

    /**
     * Empty-state wording follows simType: the physical tab shows its own title and description
     * without a shopping button, while the eSIM tab shows the eSIM empty text and a shopping
     * button that opens the shop.
     */
    private void displayEmpty() {
        findViewById(R.id.nsvEsims).setVisibility(View.GONE);
        findViewById(R.id.viewEmpty).setVisibility(View.VISIBLE);
        // The listener is set on every call; setOnClickListener replaces the earlier one, so
        // repeats do not stack.
        findViewById(R.id.viewEmpty).findViewById(R.id.btnShopping).setOnClickListener(clickListenerShopping);
        ((TextView) findViewById(R.id.viewEmpty).findViewById(R.id.txtOrdersEmpty)).setText(simType.equals(SimType.PHYSICAL_SIM) ? R.string.mysims_physical_sims_empty_title : R.string.esim_ia_empty);
        findViewById(R.id.viewEmpty).findViewById(R.id.btnShopping).setVisibility(simType.equals(SimType.PHYSICAL_SIM) ? View.GONE : View.VISIBLE);
        findViewById(R.id.viewEmpty).findViewById(R.id.txtOrdersEmptydesc).setVisibility(simType.equals(SimType.PHYSICAL_SIM) ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the content and header skeleton and offers contact options; a pull to refresh loads
     * again.
     */
    private void displayError() {
        findViewById(R.id.nsvEsims).setVisibility(View.GONE);
        findViewById(R.id.skeletonTxtHeader).setVisibility(View.GONE);
        findViewById(R.id.viewError).setVisibility(View.VISIBLE);
        findViewById(R.id.viewError).findViewById(R.id.btnContact).setOnClickListener(clickListenerContactUs);
    }

    /**
     * Current tab; it also decides which list loadSims renders after each fetch, so a pull to
     * refresh stays on the tab being viewed.
     */
    private SimType simType = SimType.PHYSICAL_SIM;
    /**
     * Last successful fetch; null until the first success and not cleared when a later fetch
     * fails. The info sheet and both tab listeners read it.
     */
    private ParseProvider.AllSims allSims = null;

    private void loadSims() {
        displaySkeletons();
        // getAllSims runs off the main thread, and its result is posted to the main looper because
        // every view update below must run on the UI thread.
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getAllSims(true);
            new Handler(Looper.getMainLooper()).post(() -> {
                // The swipe is re-enabled before any branch, so the user can pull to retry after
                // an error or a result the base already handled.
                swipeRefresh.setEnabled(true);
                // When preProcessResult returns true, the result counts as handled and the screen
                // is left as it is.
                if (preProcessResult(dataResult)) {
                    return;
                }
                if (dataResult.failed()) {
                    displayError();
                } else {
                    // The info sheet becomes available only now, once allSims holds the prices it
                    // formats.
                    findViewById(R.id.ivInfo).setOnClickListener(clickListenerInfo);
                    allSims = (ParseProvider.AllSims) dataResult.getData();
                    skeletonTxtHeader.showOriginal();
                    // Both containers are cleared so skeleton rows and rows from an earlier load
                    // never linger on either tab.
                    llEsims.removeAllViews();
                    llPhysicalSims.removeAllViews();
                    // Example: opened with extra 0, simType is ESIM, so the eSIM tab is selected
                    // and its rows, or the empty state, are shown.
                    if (simType.equals(SimType.PHYSICAL_SIM)) {
                        setPhysicalSimsTab();
                        if (allSims.listPhysicalSims.isEmpty()) {
                            displayEmpty();
                        } else {
                            displayPhysicalSims(allSims.listPhysicalSims);
                        }
                    } else {
                        setESimsTab();
                        if (allSims.listEsims.isEmpty()) {
                            displayEmpty();
                        } else {
                            displayEsims(allSims.listEsims);
                        }
                    }
                }
            });
        }).start();
    }

    /**
     * Selects the physical tab: the eSIM icon and label take the inactive colour and the physical
     * label the primary colour; setESimsTab mirrors it. Both also set simType, so calling either
     * one changes what a later reload renders.
     */
    private void setPhysicalSimsTab() {
        viewTabs.setVisibility(View.VISIBLE);
        simType = SimType.PHYSICAL_SIM;
        nsvPhysicalSims.setVisibility(View.VISIBLE);
        nsvEsims.setVisibility(View.GONE);
        // The colour filter is set on the icon's drawable itself, which is how the eSIM tab shows
        // whether it is active.
        ivTabEsims.getDrawable().setColorFilter(getResources().getColor(R.color.mysims_color_tab), PorterDuff.Mode.SRC_ATOP);
        txtTabPhysicalSims.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        txtTabESims.setTextColor(ContextCompat.getColor(this, R.color.mysims_color_tab));
        llTabPhysicalSims.setBackgroundResource(R.drawable.shape_mysims_tab_selected);
        llTabEsims.setBackgroundResource(R.drawable.ripple_mysims_tab);
    }

    private void setESimsTab() {
        viewTabs.setVisibility(View.VISIBLE);
        simType = SimType.ESIM;
        nsvPhysicalSims.setVisibility(View.GONE);
        nsvEsims.setVisibility(View.VISIBLE);
        ivTabEsims.getDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        txtTabPhysicalSims.setTextColor(ContextCompat.getColor(this, R.color.mysims_color_tab));
        txtTabESims.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        llTabPhysicalSims.setBackgroundResource(R.drawable.ripple_mysims_tab);
        llTabEsims.setBackgroundResource(R.drawable.shape_mysims_tab_selected);
    }

    private void displayPhysicalSims(ArrayList<ParseProvider.PhysicalSim> listPhysicalSims) {
        findViewById(R.id.viewEmpty).setVisibility(View.GONE);
        findViewById(R.id.viewSimsDisclaimerInfo).setVisibility(View.GONE);
        // The disclaimer appears when the device cannot take an eSIM: Android older than 9 (P),
        // the eSIM controller initialising but reporting no support, or initialisation throwing.
        // If initialize returns false, the disclaimer stays hidden.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                    (ControllerEsim.getInstance().initialize(this) && !ControllerEsim.getInstance().isEsimSupported(this))) {
                findViewById(R.id.viewSimsDisclaimerInfo).setVisibility(View.VISIBLE);
            }
        } catch (InitException e) {
            findViewById(R.id.viewSimsDisclaimerInfo).setVisibility(View.VISIBLE);
        }
        // Rows are rebuilt on every call, so repeated tab clicks do not duplicate them.
        llPhysicalSims.removeAllViews();
        for (ParseProvider.PhysicalSim physicalSim : listPhysicalSims) {
            View viewPhysical = getLayoutInflater().inflate(R.layout.view_mysims_physical, null);
            // The row is attached before binding; displayPhysicalSim touches only views inside
            // that row.
            llPhysicalSims.addView(viewPhysical);
            displayPhysicalSim(viewPhysical, physicalSim);
        }
        // The shop link sits outside the rows, in the physical scroll area, so it is wired once
        // per render rather than per SIM.
        nsvPhysicalSims.findViewById(R.id.txtAct).setOnClickListener(clickListenerShopSmartphones);
        nsvPhysicalSims.findViewById(R.id.ivActArrow).setOnClickListener(clickListenerShopSmartphones);
    }

    private void displayPhysicalSim(final View viewPhysicalSim, final ParseProvider.PhysicalSim physicalSim) {
        // Each row starts with the secondary Replace button; on devices without eSIM support (the
        // same test as the disclaimer) the tag and Switch are hidden and the main Replace button
        // takes their place.
        viewPhysicalSim.findViewById(R.id.btnReplace).setVisibility(View.VISIBLE);
        viewPhysicalSim.findViewById(R.id.btnReplaceMain).setVisibility(View.GONE);
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                    (ControllerEsim.getInstance().initialize(this) && !ControllerEsim.getInstance().isEsimSupported(this))) {
                viewPhysicalSim.findViewById(R.id.llTag).setVisibility(View.INVISIBLE);
                viewPhysicalSim.findViewById(R.id.btnSwitch).setVisibility(View.GONE);
                viewPhysicalSim.findViewById(R.id.btnReplace).setVisibility(View.GONE);
                viewPhysicalSim.findViewById(R.id.btnReplaceMain).setVisibility(View.VISIBLE);
            }
        } catch (InitException e) {
            viewPhysicalSim.findViewById(R.id.llTag).setVisibility(View.INVISIBLE);
            viewPhysicalSim.findViewById(R.id.btnSwitch).setVisibility(View.GONE);
            viewPhysicalSim.findViewById(R.id.btnReplace).setVisibility(View.GONE);
            viewPhysicalSim.findViewById(R.id.btnReplaceMain).setVisibility(View.VISIBLE);
        }
        // Only voice SIMs may switch to eSIM; data-only rows lose the tag and Switch regardless of
        // device. Example: a voice SIM on a supporting Android 10 device keeps the tag, Switch and
        // the small Replace button.
        if (!physicalSim.isVoice) {
            viewPhysicalSim.findViewById(R.id.llTag).setVisibility(View.INVISIBLE);
            viewPhysicalSim.findViewById(R.id.btnSwitch).setVisibility(View.GONE);
        } else {
            viewPhysicalSim.findViewById(R.id.btnSwitch).setTag(physicalSim);
            viewPhysicalSim.findViewById(R.id.btnSwitch).setOnClickListener(clickListenerSwicthToEsim);
        }
        // Both Replace buttons get the SIM as tag and the same listener, so whichever one is
        // visible works.
        viewPhysicalSim.findViewById(R.id.btnReplace).setTag(physicalSim);
        viewPhysicalSim.findViewById(R.id.btnReplace).setOnClickListener(clickListenerReplaceSim);
        viewPhysicalSim.findViewById(R.id.btnReplaceMain).setTag(physicalSim);
        viewPhysicalSim.findViewById(R.id.btnReplaceMain).setOnClickListener(clickListenerReplaceSim);
        viewPhysicalSim.findViewById(R.id.ivArrow).setVisibility(View.GONE);
        ((TextView) viewPhysicalSim.findViewById(R.id.txtPlanLine)).setText(physicalSim.msisdn);
        ((TextView) viewPhysicalSim.findViewById(R.id.txtPlanName)).setText(physicalSim.plan);
    }

    private void displayEsims(ArrayList<ParseProvider.ESim> listEsims) {
        findViewById(R.id.viewEmpty).setVisibility(View.GONE);
        // The eSIM disclaimer is shown whenever this method runs, which is only with a non-empty
        // list.
        findViewById(R.id.viewEsimDisclaimerInfo).setVisibility(View.VISIBLE);
        llEsims.removeAllViews();
        for (ParseProvider.ESim esim : listEsims) {
            View viewEsim = getLayoutInflater().inflate(R.layout.view_esim_ia, null);
            llEsims.addView(viewEsim);
            displayEsim(viewEsim, esim);
        }
    }

    /**
     * Tapping the row and tapping Install both open the eSIM sheet; installation itself starts
     * only from that sheet's callback.
     */
    private void displayEsim(final View viewEsim, final ParseProvider.ESim esim) {
        ((TextView) viewEsim.findViewById(R.id.txtPlanLine)).setText(esim.msisdn);
        ((TextView) viewEsim.findViewById(R.id.txtPlanName)).setText(esim.plan);
        viewEsim.findViewById(R.id.viewClick).setTag(esim);
        viewEsim.findViewById(R.id.viewClick).setOnClickListener(clickListenerEsim);
        viewEsim.findViewById(R.id.btnInstall).setTag(esim);
        viewEsim.findViewById(R.id.btnInstall).setVisibility(View.VISIBLE);
        viewEsim.findViewById(R.id.btnInstall).setOnClickListener(clickListenerEsim);
        viewEsim.findViewById(R.id.btnReplace).setVisibility(View.VISIBLE);
        viewEsim.findViewById(R.id.btnReplace).setTag(esim);
        viewEsim.findViewById(R.id.btnReplace).setOnClickListener(clickListenerReplaceEsim);
    }

    /**
     * Event listeners **
     */

    private void switchToEsim(ParseProvider.PhysicalSim physicalSim) {
        Intent intent = new Intent(ActivityMySIMS.this, ActivitySesimEligibility.class);
        // The eligibility screen receives only the line number, under the key MSISDN.
        intent.putExtra("MSISDN", physicalSim.msisdn);
        startActivityForResult(intent, 2204);
    }

    private void replaceSim(ParseProvider.PhysicalSim physicalSim) {
        Intent intent = new Intent(ActivityMySIMS.this, ActivityRsim.class);
        intent.putExtra("MSISDN", physicalSim.msisdn);
        intent.putExtra("PLAN", physicalSim.plan);
        // Physical and eSIM replacement share ActivityRsim and this request code; replaceEsim
        // differs only by adding SIM_TYPE, so a missing SIM_TYPE is what marks a physical
        // replacement.
        startActivityForResult(intent, 2226);
    }

    private void installEsim(ParseProvider.ESim esim) {
        // The two trailing strings name this screen and the profile's login state; the QR path
        // below passes a differently worded screen name.
        startESimActivation(esim.activationCode, "MySims Screen", vivaProfile.isLoggedIn() ? "Login" : "Guest");
    }

    private void showEsimSheet(final ParseProvider.ESim esim) {
        BottomSheetESimIa sheet = new BottomSheetESimIa(this, esim);
        sheet.display(new BottomSheetESimIa.EsimIaListener() {
            @Override
            public void onViewHowTo() {
                // The how-to page language follows the profile's language setting.
                openWebview(
                        vivaProfile.isInArabic() ? "https://www.operator.example/ar/mobile/esim?source=mapp" : "https://www.operator.example/en/mobile/esim?source=mapp",
                        getString(R.string.esim_ia_howto));
            }

            @Override
            public void onViewQrCode(String activationCode, Bitmap imgQr) {
                displayEsimQrCodeSheet(activationCode, imgQr, "My SIMs Screen", vivaProfile.isLoggedIn() ? "Login" : "Guest");
            }

            @Override
            public void onInstallEsim() {
                // The sheet callback can arrive while the activity is finishing or already
                // destroyed, and installation is skipped in that case.
                if (!isFinishing() && !isDestroyed()) {
                    installEsim(esim);
                }
            }

            @Override
            public void onError(DataResult error) {
                // Errors raised inside the sheet go through the base class's shared error
                // handling.
                checkDataResultError(error);
            }
        });
    }

    private void showInfoSheet() {
        SheetMysimsPrices sheet = new SheetMysimsPrices(this);
        // Both prices have trailing zeros stripped before formatting to three places; this needs a
        // loaded allSims, which is why the info listener is attached only after a successful
        // fetch.
        sheet.display("BD " + Environment.formatBigDecimal(allSims.eSimPrice.stripTrailingZeros(), 3),
                "BD " + Environment.formatBigDecimal(allSims.physicalSimPrice.stripTrailingZeros(), 3));
    }

    private void openContactUs() {
        BottomSheetContact sheetContact = new BottomSheetContact(this);
        // Three contact routes are offered: a phone call, WhatsApp, and live chat opened with a
        // topic string for this screen.
        sheetContact.display(new BottomSheetContact.ContactUsFullListener() {
            @Override
            public void onCall() {
                makeCall("555");
            }

            @Override
            public void onWhatsapp() {
                openWhatsapp("+15555550100");
            }

            @Override
            public void onBot() {
                openLiveChat("manage-esims");
            }
        });
    }

    private void replaceEsim(final ParseProvider.ESim esim) {
        Intent intent = new Intent(ActivityMySIMS.this, ActivityRsim.class);
        intent.putExtra("MSISDN", esim.msisdn);
        // SIM_TYPE "esim" tells the shared replacement screen that this is an eSIM; the MSISDN and
        // PLAN keys match replaceSim.
        intent.putExtra("SIM_TYPE", "esim");
        intent.putExtra("PLAN", esim.plan);
        startActivityForResult(intent, 2226);
    }

    private final OnSingleClickListener clickListenerInfo = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            showInfoSheet();
        }
    };

    /**
     * The row and button listeners read their target SIM back from the clicked view's tag, which
     * was set when the row was bound.
     */
    private final OnSingleClickListener clickListenerEsim = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            showEsimSheet((ParseProvider.ESim) view.getTag());
        }
    };

    private final OnSingleClickListener clickListenerReplaceEsim = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            replaceEsim((ParseProvider.ESim) view.getTag());
        }
    };

    private final OnSingleClickListener clickListenerShopping = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            openNativeScreen("eshop", vivaProfile);
        }
    };

    private final OnSingleClickListener clickListenerShopSmartphones = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            openNativeScreen("eshop/listing", vivaProfile);
        }
    };

    private final OnSingleClickListener clickListenerContactUs = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            openContactUs();
        }
    };

    /**
     * Tab clicks re-render from the cached allSims without fetching. The tabs are visible only
     * after a successful load, because displaySkeletons hides them and only the tab setters show
     * them again.
     */
    private final OnSingleClickListener clickListenerEsimsTab = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            setESimsTab();
            if (allSims != null && allSims.listEsims.isEmpty()) {
                displayEmpty();
            } else {
                displayEsims(allSims.listEsims);
            }
        }
    };

    private final OnSingleClickListener clickListenerPhysicalSimsTab = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            setPhysicalSimsTab();
            if (allSims != null && allSims.listPhysicalSims.isEmpty()) {
                displayEmpty();
            } else {
                displayPhysicalSims(allSims.listPhysicalSims);
            }
        }
    };

    /**
     * Casts the tag to PhysicalSim; only Switch buttons on voice-SIM rows carry this listener.
     */
    private final OnSingleClickListener clickListenerSwicthToEsim = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            switchToEsim((ParseProvider.PhysicalSim) view.getTag());
        }
    };

    private final OnSingleClickListener clickListenerReplaceSim = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            replaceSim((ParseProvider.PhysicalSim) view.getTag());
        }
    };

    /**
     * States Methods **
     */

    @Override
    protected void onRestoreState(Bundle state) {
    }

    /**
     * Nothing is saved or restored, so the current tab and loaded lists are not kept in the state
     * bundle.
     */
    @Override
    protected void onSaveState(Bundle outState) {
    }

    /**
     * State Dialog **
     */

    @Override
    public void displayProgress() {
    }

    /**
     * Returns true without doing anything; on this screen, loading feedback comes from the
     * skeletons rather than a progress dialog.
     */
    @Override
    public boolean hideProgress() {
        return true;
    }
}
