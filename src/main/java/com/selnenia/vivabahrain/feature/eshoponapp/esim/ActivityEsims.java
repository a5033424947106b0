/*
 * Shows the signed-in user's eSIMs as a refreshable list and opens per-eSIM actions. loadMyEsims
 * shows two placeholder skeleton rows, fetches all SIMs on a worker thread, and posts the result
 * to the main thread. There it shows an error view with a contact option, an empty view with a
 * shopping link, or one row per eSIM. Each row stores its ESim as the click view's tag, so a
 * single shared listener can open a bottom sheet to show the QR code, install the eSIM, read a
 * how-to page, or report errors. Pull-to-refresh repeats the same load.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetESimIa;
import com.selnenia.vivabahrain.feature.orders.element.BottomSheetContact;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.util.ArrayList;

public class ActivityEsims extends ActionBarActivityBase {
    private SkeletonLayout skeletonTxtHeader;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout llEsims;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        finish();
        return true;
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_esims;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is left empty and the up arrow uses the primary back icon.
        setActivityToolbarTitle("");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        loadComponents();
        initialize();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    public void displayProgress() {

    }

    @Override
    public boolean hideProgress() {
        return true;
    }

    private void loadComponents() {
        skeletonTxtHeader = findViewById(R.id.skeletonTxtHeader);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        llEsims = findViewById(R.id.llEsims);
    }

    private void initialize() {
        loadMyEsims();
        swipeRefresh.setOnRefreshListener(() -> {
            // The refresh spinner is dismissed at once, and the skeleton rows from loadMyEsims
            // stand in for it while data loads.
            swipeRefresh.setRefreshing(false);
            loadMyEsims();
        });
    }

    private void displaySkeletons() {
        // Pull-to-refresh is turned off while skeletons are up and turned back on when the result
        // arrives.
        swipeRefresh.setEnabled(false);

        skeletonTxtHeader.showSkeleton();
        findViewById(R.id.viewEsimDisclaimerInfo).setVisibility(View.GONE);
        // Rows from an earlier load are removed before the placeholders are added.
        llEsims.removeAllViews();

        // Each placeholder row hides its eSIM image, arrow and click area so it cannot be tapped,
        // and shows skeletons for the label, icon, number and plan name.
        View vEsim1 = getLayoutInflater().inflate(R.layout.view_esim_ia, null);
        ((SkeletonLayout) vEsim1.findViewById(R.id.skeletonViewEsimLabel)).showSkeleton();
        vEsim1.findViewById(R.id.ivEsimIa).setVisibility(View.GONE);
        vEsim1.findViewById(R.id.viewClick).setVisibility(View.GONE);
        vEsim1.findViewById(R.id.ivArrow).setVisibility(View.GONE);
        ((SkeletonLayout) vEsim1.findViewById(R.id.skeletonIvPlanIcon)).showSkeleton();
        ((SkeletonLayout) vEsim1.findViewById(R.id.skeletonTxtPlanLine)).showSkeleton();
        ((SkeletonLayout) vEsim1.findViewById(R.id.skeletonTxtPlanName)).showSkeleton();
        llEsims.addView(vEsim1);

        View vEsim2 = getLayoutInflater().inflate(R.layout.view_esim_ia, null);
        ((SkeletonLayout) vEsim2.findViewById(R.id.skeletonViewEsimLabel)).showSkeleton();
        vEsim2.findViewById(R.id.ivEsimIa).setVisibility(View.GONE);
        vEsim2.findViewById(R.id.viewClick).setVisibility(View.GONE);
        vEsim2.findViewById(R.id.ivArrow).setVisibility(View.GONE);
        ((SkeletonLayout) vEsim2.findViewById(R.id.skeletonIvPlanIcon)).showSkeleton();
        ((SkeletonLayout) vEsim2.findViewById(R.id.skeletonTxtPlanLine)).showSkeleton();
        ((SkeletonLayout) vEsim2.findViewById(R.id.skeletonTxtPlanName)).showSkeleton();
        llEsims.addView(vEsim2);
    }

    private void displayEmpty() {
        // The list scroller is hidden in favour of the empty view, whose button opens the eshop
        // screen.
        findViewById(R.id.nsvEsims).setVisibility(View.GONE);
        findViewById(R.id.viewEmpty).setVisibility(View.VISIBLE);
        findViewById(R.id.viewEmpty).findViewById(R.id.btnShopping).setOnClickListener(clickListenerShopping);
    }

    private void displayError() {
        // The list and header skeleton are hidden, and the error view offers the contact sheet.
        findViewById(R.id.nsvEsims).setVisibility(View.GONE);
        findViewById(R.id.skeletonTxtHeader).setVisibility(View.GONE);
        findViewById(R.id.viewError).setVisibility(View.VISIBLE);
        findViewById(R.id.viewError).findViewById(R.id.btnContact).setOnClickListener(clickListenerContactUs);
    }

    private void loadMyEsims() {
        displaySkeletons();

        new Thread(() -> {
            final DataResult result = DataAccess.getInstance().getAllSims(true);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                // Refresh is re-enabled before any early return, so the user can pull again after
                // an error or an empty result.
                swipeRefresh.setEnabled(true);
                if (preProcessResult(result)) {
                    return;
                }

                // A failed fetch replaces the list with the error view and leaves the skeleton
                // rows in place behind it.
                if (result.failed()) {
                    displayError();
                    return;
                }

                // The header is restored and the two placeholder rows are removed before real rows
                // are added.
                skeletonTxtHeader.showOriginal();
                llEsims.removeAllViews();

                ArrayList<ParseProvider.ESim> sims = (ArrayList<ParseProvider.ESim>) result.getData();
                // A zero-length list shows the empty view instead of the disclaimer and rows.
                if (sims.size() ==0) {
                    displayEmpty();
                    return;
                }

                findViewById(R.id.viewEsimDisclaimerInfo).setVisibility(View.VISIBLE);
                for (ParseProvider.ESim esim : sims) {
                    // Each row is inflated without a parent, added, and then filled, one row per
                    // returned eSIM in list order.
                    View vEsim = getLayoutInflater().inflate(R.layout.view_esim_ia, null);
                    llEsims.addView(vEsim);
                    displayEsim(vEsim, esim);
                }
            });
        }).start();
    }

    private void displayEsim(View vEsimContainer, ParseProvider.ESim item) {
        ((TextView) vEsimContainer.findViewById(R.id.txtPlanLine)).setText(item.msisdn);
        ((TextView) vEsimContainer.findViewById(R.id.txtPlanName)).setText(item.plan);
        // The ESim is stored as the tag so the shared clickListenerEsim can get it back from the
        // tapped view.
        vEsimContainer.findViewById(R.id.viewClick).setTag(item);
        vEsimContainer.findViewById(R.id.viewClick).setOnClickListener(clickListenerEsim);
    }

    private void installEsim(ParseProvider.ESim esim) {
        // Starts activation with the eSIM's activation code, a screen label, and "Login" or
        // "Guest" from the profile's sign-in state.
        startESimActivation(esim.activationCode, "My SIMs Screen", vivaProfile.isLoggedIn() ? "Login" : "Guest");
    }

    private void showEsimSheet(ParseProvider.ESim esim) {
        final BottomSheetESimIa bse = new BottomSheetESimIa(this, esim);
        bse.display(new BottomSheetESimIa.EsimIaListener() {
            @Override
            public void onViewQrCode(String activationCode, Bitmap qrCodeBitmap) {
                displayEsimQrCodeSheet(activationCode, qrCodeBitmap, "My SIMs Screen", vivaProfile.isLoggedIn() ? "Login" : "Guest");
            }

            @Override
            public void onInstallEsim() {
                // The install callback can arrive after the screen has started closing, so
                // activation starts only while the activity is still alive.
                if(!isFinishing() && !isDestroyed()) {
                    installEsim(esim);
                }
            }

            @Override
            public void onViewHowTo() {
                // Opens the how-to page in the Arabic or English version, following the profile's
                // language.
                openWebview(vivaProfile.isInArabic() ? "https://www.telecom.example/ar/mobile/esim?source=mapp"
                        : "https://www.telecom.example/en/mobile/esim?source=mapp", getString(R.string.esim_ia_howto));
            }

            @Override
            public void onError(DataResult result) {
                // Sheet errors go through the base error check, which decides how to present them.
                checkDataResultError(result);
            }
        });
    }

    private final OnSingleClickListener clickListenerEsim = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            showEsimSheet((ParseProvider.ESim) v.getTag());
        }
    };

    private final OnSingleClickListener clickListenerShopping = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            openNativeScreen("eshop", vivaProfile);
        }
    };

    private final OnSingleClickListener clickListenerContactUs = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            openContactUs();
        }
    };

    private void openContactUs() {
        // The contact sheet offers a phone call, a WhatsApp chat, or live chat opened with the
        // "manage-esims" topic.
        final BottomSheetContact bc = new BottomSheetContact(this);
        bc.display(new BottomSheetContact.ContactUsFullListener() {
            @Override
            public void onCall() {
                makeCall("124");
            }

            @Override
            public void onWhatsapp() {
                openWhatsapp("+97300000000");
            }

            @Override
            public void onBot() {
                openLiveChat("manage-esims");
            }
        });
    }
}
