/*
 * Shows one eSIM switch request passed in through the launching intent, and lets the user copy its
 * request number, install the eSIM on the device or view its activation QR code. On creation the
 * request is read from the intent and its MSISDN is looked up through ControllerOrders. Skeleton
 * placeholders stay up until the answer sets whether download is allowed and the item row is
 * built. The install and QR actions both refuse rooted devices and active VPNs, then fetch the
 * profile details again and go ahead only when the download and geographic download flags both
 * equal 1. While a fetch runs, both controls show spinners and lose their click listeners, and
 * every outcome of that fetch restores them.
 */
package com.selnenia.vivabahrain.feature.orders;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.DataHandlerErrorListener;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.ErrorInfo;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.ControllerEsim;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.InitException;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetEsimIaError;
import com.selnenia.vivabahrain.feature.orders.controller.ControllerOrders;
import com.selnenia.vivabahrain.feature.orders.model.OrderRequest;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.Skeleton;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.faltenreich.skeletonlayout.SkeletonLayoutUtils;
import com.ixrerex.sdk.IxrerexSDK;

public class ActivityRequestSesim extends ActionBarActivityBase {

    /**
     * Parceled under the "OrderRequest" extra; its MSISDN drives every lookup, its SR number fills
     * the header and the clipboard, and each lookup result rewrites its download flag.
     */
    private OrderRequest request;

    /**
     * Header text wrappers that displaySkeletons and displayRequest switch between placeholder and
     * real content together.
     */
    private SkeletonLayout skeletonTxtRequestNumberTitle;
    private SkeletonLayout skeletonTxtRequestNumberValue;
    private SkeletonLayout skeletonTxtCopyRequestNumber;
    private View ivDocument;

    /**
     * Holds either the skeleton placeholder row or the single request row; both display steps
     * clear it first, so it never holds both.
     */
    private LinearLayout llItems;

    /**
     * Back, toolbar back and goBack all route to onDone, which just finishes the activity.
     */
    @Override
    public void onBackPressed() {
        onDone();
    }

    /**
     * Loading is shown through skeletons and inline spinners, so the shared progress hooks do
     * nothing here.
     */
    @Override
    public void displayProgress() {

    }

    @Override
    public boolean hideProgress() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts the copy label back into its pink "copy" state on every resume, so a "copied" state
        // from an earlier tap does not persist after the user leaves and returns.
        resetCopyRequestNumber();
    }

    /**
     * Nothing is saved or restored; the request is read from the intent again in onCreate.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected boolean onToolbarBackPressed() {
        onDone();
        return true;
    }

    @Override
    public void goBack() {
        onDone();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_request_sesim;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle(getString(R.string.orders_tab_requests));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }
        if (getIntent() == null) {
            finish();
        }
        // loadComponents must run before initialize, because the lookup started in initialize
        // calls displaySkeletons, which uses the views cached in those fields.
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        ivDocument = findViewById(R.id.ivDocument);
        skeletonTxtRequestNumberTitle = findViewById(R.id.skeletonTxtRequestNumberTitle);
        skeletonTxtRequestNumberValue = findViewById(R.id.skeletonTxtRequestNumberValue);
        skeletonTxtCopyRequestNumber = findViewById(R.id.skeletonTxtCopyRequestNumber);
        llItems = findViewById(R.id.llItemsParts);
    }

    private void initialize() {
        findViewById(R.id.txtCopyRequestNumber).setOnClickListener(clickListenerCopy);
        request = getIntent().getParcelableExtra("OrderRequest");
        loadeSimProfileDetails(request.getMsisdn());
    }

    /**
     * A plain listener rather than OnSingleClickListener, so repeated taps copy again each time.
     */
    private final View.OnClickListener clickListenerCopy = v -> copyOrderNumber();
    private final OnSingleClickListener clickListenerHowTo = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            openHowTo();
        }
    };

    /**
     * Guards run in order: a rooted device shows its error sheet, then an active VPN shows its
     * sheet. Each sheet gets a listener with empty callbacks, and the return stops any fetch from
     * starting.
     */
    private final OnSingleClickListener clickListenerInstallEsim = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {

            if (IxrerexSDK.isRooted(ActivityRequestSesim.this)) {
                new BottomSheetEsimIaError(ActivityRequestSesim.this, BottomSheetEsimIaError.LayoutView.NO_ACTION).display(BottomSheetEsimIaError.ViewState.ROOTED_DEVICE, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                    @Override
                    public void onContactUs() {

                    }

                    @Override
                    public void onTryAgain() {

                    }

                    @Override
                    public void onPhysicalDelivery() {

                    }
                });
                return;
            }
            if (Environment.isVpnConnected(ActivityRequestSesim.this)) {
                new BottomSheetEsimIaError(ActivityRequestSesim.this, BottomSheetEsimIaError.LayoutView.NO_ACTION).display(BottomSheetEsimIaError.ViewState.VPN_CONNECTED, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                    @Override
                    public void onContactUs() {

                    }

                    @Override
                    public void onTryAgain() {

                    }

                    @Override
                    public void onPhysicalDelivery() {

                    }
                });
                return;
            }
            installEsim(view);
        }
    };

    /**
     * The argument is the install button itself. Its text is cleared and a spinner shown, and the
     * listeners on both the install button and the QR container are removed, so neither action can
     * start a second fetch while this one runs.
     */
    private void installEsim(View button) {
        findViewById(R.id.pbButtonLoading).setVisibility(View.VISIBLE);
        ((Button) button).setText("");
        button.setOnClickListener(null);

        findViewById(R.id.pbViewQrCodeLoading).setVisibility(View.VISIBLE);
        findViewById(R.id.txtViewQrCode).setVisibility(View.GONE);
        findViewById(R.id.llViewQrCode).setOnClickListener(null);

        // Fetches fresh details instead of using the stored flag, because allowGeoDownload comes
        // only from this result; loadeSimProfileDetails keeps just allowDownload.
        ControllerOrders.getInstance().geteSimProfileDetailsByMsisdn(request.getMsisdn(), new DataHandlerErrorListener() {
            @Override
            public <T> void onDataResultError(DataResult r, ErrorInfo errorInfo, Class<T> tClass, String methodName) {
                findViewById(R.id.pbButtonLoading).setVisibility(View.GONE);
                ((Button) button).setText(R.string.esim_ia_ready_activation_act);
                button.setOnClickListener(clickListenerInstallEsim);

                findViewById(R.id.pbViewQrCodeLoading).setVisibility(View.GONE);
                findViewById(R.id.txtViewQrCode).setVisibility(View.VISIBLE);
                findViewById(R.id.llViewQrCode).setOnClickListener(clickListenerViewQrCode);

                displayErrorDialog(R.string.err_generic);
            }
        }, (state, message) -> {
            findViewById(R.id.pbButtonLoading).setVisibility(View.GONE);
            ((Button) button).setText(R.string.esim_ia_ready_activation_act);
            button.setOnClickListener(clickListenerInstallEsim);

            findViewById(R.id.pbViewQrCodeLoading).setVisibility(View.GONE);
            findViewById(R.id.txtViewQrCode).setVisibility(View.VISIBLE);
            findViewById(R.id.llViewQrCode).setOnClickListener(clickListenerViewQrCode);

            // Example: allowDownload 1 and allowGeoDownload 1 starts activation; allowDownload 1
            // and allowGeoDownload 0 shows the out-of-country sheet; allowDownload 0 and
            // allowGeoDownload 1 only stores the false flag and shows nothing.
            if (request != null) {
                request.seteSimAllowDownload(state.allowDownload == 1);
                if (state.allowDownload == 1 && state.allowGeoDownload == 1) {
                    // Passes the stored activation code, a fixed screen label, and "Login" or
                    // "Guest" depending on the profile's login state.
                    startESimActivation(request.geteSimProfileActivationCode(), "Switch eSIM Screen", vivaProfile.isLoggedIn() ? "Login" : "Guest");
                } else {

                    if (state.allowGeoDownload != 1) {
                        new BottomSheetEsimIaError(ActivityRequestSesim.this, BottomSheetEsimIaError.LayoutView.ESIM_OUT_OF_COUNTRY).display(BottomSheetEsimIaError.ViewState.ESIM_OUT_OF_COUNTRY, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                            @Override
                            public void onContactUs() {

                            }

                            @Override
                            public void onTryAgain() {

                            }

                            @Override
                            public void onPhysicalDelivery() {

                            }
                        });
                    }
                }
            } else {
                // Without a request there is nothing to activate, so the error dialog finishes the
                // activity when dismissed.
                displayErrorDialog(getString(R.string.err_generic), this::finish);
            }
        });
    }

    /**
     * Same rooted and VPN guards as the install action. The view's tag holds the install button,
     * set in displayItems, so viewQrCode can lock and restore that button too.
     */
    private final OnSingleClickListener clickListenerViewQrCode = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {

            if (IxrerexSDK.isRooted(ActivityRequestSesim.this)) {
                new BottomSheetEsimIaError(ActivityRequestSesim.this, BottomSheetEsimIaError.LayoutView.NO_ACTION).display(BottomSheetEsimIaError.ViewState.ROOTED_DEVICE, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                    @Override
                    public void onContactUs() {

                    }

                    @Override
                    public void onTryAgain() {

                    }

                    @Override
                    public void onPhysicalDelivery() {

                    }
                });
                return;
            }
            if (Environment.isVpnConnected(ActivityRequestSesim.this)) {
                new BottomSheetEsimIaError(ActivityRequestSesim.this, BottomSheetEsimIaError.LayoutView.NO_ACTION).display(BottomSheetEsimIaError.ViewState.VPN_CONNECTED, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                    @Override
                    public void onContactUs() {

                    }

                    @Override
                    public void onTryAgain() {

                    }

                    @Override
                    public void onPhysicalDelivery() {

                    }
                });
                return;
            }
            viewQrCode((Button) view.getTag());
        }
    };

    /**
     * Mirrors installEsim, but ends by showing a QR sheet instead of starting activation; the
     * button comes from the QR container's tag.
     */
    private void viewQrCode(Button btnInstallEsim) {

        findViewById(R.id.pbButtonLoading).setVisibility(View.VISIBLE);
        btnInstallEsim.setText("");
        btnInstallEsim.setOnClickListener(null);

        findViewById(R.id.pbViewQrCodeLoading).setVisibility(View.VISIBLE);
        findViewById(R.id.txtViewQrCode).setVisibility(View.GONE);
        findViewById(R.id.llViewQrCode).setOnClickListener(null);

        ControllerOrders.getInstance().geteSimProfileDetailsByMsisdn(request.getMsisdn(), new DataHandlerErrorListener() {
            @Override
            public <T> void onDataResultError(DataResult r, ErrorInfo errorInfo, Class<T> tClass, String methodName) {
                findViewById(R.id.pbButtonLoading).setVisibility(View.GONE);
                btnInstallEsim.setText(R.string.esim_ia_ready_activation_act);
                btnInstallEsim.setOnClickListener(clickListenerInstallEsim);

                findViewById(R.id.pbViewQrCodeLoading).setVisibility(View.GONE);
                findViewById(R.id.txtViewQrCode).setVisibility(View.VISIBLE);
                findViewById(R.id.llViewQrCode).setOnClickListener(clickListenerViewQrCode);

                displayErrorDialog(R.string.err_generic);
            }
        }, (state, message) -> {

            // QR generation runs off the main thread; the UI is updated back on the main looper
            Thread thread = new Thread(() -> {
                // The bitmap is built on the worker thread before anything is posted, so it is
                // ready by the time the sheet may be shown.
                Bitmap qrCode = generateEsimQRCode(request.geteSimProfileActivationCode());

                Handler handler = new Handler(Looper.getMainLooper());
                // View changes must run on the UI thread, so all restoring and branching happens
                // in this posted block.
                handler.post(() -> {
                    findViewById(R.id.pbButtonLoading).setVisibility(View.GONE);
                    btnInstallEsim.setText(R.string.esim_ia_ready_activation_act);
                    btnInstallEsim.setOnClickListener(clickListenerInstallEsim);

                    findViewById(R.id.pbViewQrCodeLoading).setVisibility(View.GONE);
                    findViewById(R.id.txtViewQrCode).setVisibility(View.VISIBLE);
                    findViewById(R.id.llViewQrCode).setOnClickListener(clickListenerViewQrCode);

                    if (request != null) {
                        request.seteSimAllowDownload(state.allowDownload == 1);
                        request.seteSimProfileActivationCode(request.geteSimProfileActivationCode());
                        if (state.allowDownload == 1 && state.allowGeoDownload == 1) {
                            // Shown only when both flags equal 1; other combinations follow the
                            // same branches as in installEsim.
                            displayEsimQrCodeSheet(request.geteSimProfileActivationCode(), qrCode, "Switch eSIM Screen", vivaProfile.isLoggedIn() ? "Login" : "Guest");
                        } else {

                            if (state.allowGeoDownload != 1) {
                                new BottomSheetEsimIaError(ActivityRequestSesim.this, BottomSheetEsimIaError.LayoutView.ESIM_OUT_OF_COUNTRY).display(BottomSheetEsimIaError.ViewState.ESIM_OUT_OF_COUNTRY, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                                    @Override
                                    public void onContactUs() {

                                    }

                                    @Override
                                    public void onTryAgain() {

                                    }

                                    @Override
                                    public void onPhysicalDelivery() {

                                    }
                                });
                            }
                        }
                    } else {
                        displayErrorDialog(getString(R.string.err_generic), this::finish);
                    }
                });
            });
            thread.start();
        });
    }

    private void onCheckEsimProfileDetails() {

    }

    /**
     * Shows placeholders first, then replaces them with the request row once the lookup answers.
     */
    private void loadeSimProfileDetails(String msisdn) {
        displaySkeletons();
        ControllerOrders.getInstance().geteSimProfileDetailsByMsisdn(msisdn, new DataHandlerErrorListener() {
            @Override
            public <T> void onDataResultError(DataResult r, ErrorInfo errorInfo, Class<T> tClass, String methodName) {
                // When the shared result handling reports it has dealt with the result, nothing
                // more is done here.
                if (preProcessResult(r)) {
                    return;
                }
                // A failed lookup with a request present still shows the request, but with
                // download set to false, so the install and QR controls stay hidden.
                if (r.failed() && request != null) {
                    request.seteSimAllowDownload(false);
                    displayRequest();
                    return;
                }
                // Any other error shows the generic message and finishes on dismissal.
                displayErrorDialog(getString(R.string.err_generic), () -> finish());
            }
        }, (state, message) -> {
            if (request != null) {
                // Only allowDownload is kept; the geographic flag is checked again later by each
                // action.
                request.seteSimAllowDownload(state.allowDownload == 1);
                displayRequest();
                return;
            }
            displayErrorDialog(getString(R.string.err_generic), this::finish);
        });
    }

    /**
     * Hides the document image and disclaimer and shows the header skeletons. It then inflates a
     * placeholder row without a parent, adds it to the container, and wraps it in a skeleton that
     * is shown straight away.
     */
    private void displaySkeletons() {
        ivDocument.setVisibility(View.GONE);
        findViewById(R.id.viewDisclaimerInfo).setVisibility(View.GONE);
        skeletonTxtCopyRequestNumber.showSkeleton();
        skeletonTxtRequestNumberValue.showSkeleton();
        skeletonTxtRequestNumberTitle.showSkeleton();

        // Cleared first so a repeated call does not stack placeholder rows.
        llItems.removeAllViews();
        View skeleton = getLayoutInflater().inflate(R.layout.view_order_item_for_skeleton, null);
        llItems.addView(skeleton);
        Skeleton skeletonLayout = SkeletonLayoutUtils.createSkeleton(skeleton);
        skeletonLayout.showSkeleton();
    }

    private void displayRequest() {
        // Header texts return to real content, and the container is cleared so the placeholder row
        // is replaced.
        skeletonTxtCopyRequestNumber.showOriginal();
        skeletonTxtRequestNumberValue.showOriginal();
        skeletonTxtRequestNumberTitle.showOriginal();

        llItems.removeAllViews();
        ((TextView) findViewById(R.id.txtRequestNumberValue)).setText("#" + request.getSrNumber());
        displayItems();
    }

    /**
     * Builds the single request row. Install and QR controls start hidden and appear only when
     * download is allowed, while the disclaimer is always shown.
     */
    private void displayItems() {
        View view = getLayoutInflater().inflate(R.layout.view_request_esim_item, null);
        view.findViewById(R.id.btnInstallEsim).setVisibility(View.GONE);
        view.findViewById(R.id.llViewQrCode).setVisibility(View.GONE);
        findViewById(R.id.viewDisclaimerInfo).setVisibility(View.VISIBLE);

        ((TextView) view.findViewById(R.id.txtRequestMsisdn)).setText(request.getMsisdn());
        ((TextView) view.findViewById(R.id.txtRequestSwitch)).setText(request.getType());
        if (request.iseSimAllowDownload()) {

            view.findViewById(R.id.btnInstallEsim).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llViewQrCode).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btnInstallEsim).setOnClickListener(clickListenerInstallEsim);
            // Links the QR container to this row's install button, which clickListenerViewQrCode
            // reads back via getTag.
            view.findViewById(R.id.llViewQrCode).setTag(view.findViewById(R.id.btnInstallEsim));
            view.findViewById(R.id.llViewQrCode).setOnClickListener(clickListenerViewQrCode);
            // Runs after the listeners are wired, so disabling the install button here takes
            // effect.
            checkIfEsimSupported(view);
        }
        llItems.addView(view);
    }

    /**
     * The device passes only when the API level is at least Android P, ControllerEsim initializes
     * and reports eSIM support, and the Environment services check returns false. Any other
     * outcome, including an InitException from initialize, disables the install button, while the
     * QR container stays usable. Short-circuiting means initialize is only called on P and later.
     */
    private void checkIfEsimSupported(View view) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && (ControllerEsim.getInstance().initialize(ActivityRequestSesim.this) && ControllerEsim.getInstance().isEsimSupported())
                    && !Environment.isHuaweiServicesAvailable(ActivityRequestSesim.this)) {
                return;
            }
            disableButtonAct((Button) view.findViewById(R.id.btnInstallEsim));
        } catch (InitException e) {
            disableButtonAct((Button) view.findViewById(R.id.btnInstallEsim));
        }
    }

    /**
     * Turns the label into a grey "copied" state and puts the SR number on the clipboard as plain
     * text labelled "Request ID".
     */
    private void copyOrderNumber() {
        TextView txtCopyRequestNumber = findViewById(R.id.txtCopyRequestNumber);
        txtCopyRequestNumber.setText(R.string.generic_copied);
        txtCopyRequestNumber.setTextColor(ContextCompat.getColor(ActivityRequestSesim.this, R.color.colorsubtext));
        if (Environment.isRTL(ActivityRequestSesim.this)) {
            // The drawable arguments are ordered left, top, right, bottom, so right-to-left
            // layouts place the icon in the right slot and others in the left.
            txtCopyRequestNumber.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(ActivityRequestSesim.this, R.drawable.ic_nto2_dm_copied_grey), null);
        } else {
            txtCopyRequestNumber.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(ActivityRequestSesim.this, R.drawable.ic_nto2_dm_copied_grey), null, null, null);
        }
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Request ID", request.getSrNumber());
        clipboardManager.setPrimaryClip(clipData);
    }

    /**
     * Restores the pink "copy" label and icon, using the same right-to-left placement rule as
     * copyOrderNumber.
     */
    private void resetCopyRequestNumber() {
        TextView txtCopyRequestNumber = findViewById(R.id.txtCopyRequestNumber);
        txtCopyRequestNumber.setText(R.string.generic_copy);
        txtCopyRequestNumber.setTextColor(ContextCompat.getColor(ActivityRequestSesim.this, R.color.colorpink));
        if (Environment.isRTL(ActivityRequestSesim.this)) {
            txtCopyRequestNumber.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(ActivityRequestSesim.this, R.drawable.ic_orders_copy_pink), null);
        } else {
            txtCopyRequestNumber.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(ActivityRequestSesim.this, R.drawable.ic_orders_copy_pink), null, null, null);
        }
    }

    private void onDone() {
        finish();
    }

    /**
     * Chooses the Arabic or English help page by the profile's language and opens it in the in-app
     * web view under the how-to title.
     */
    private void openHowTo() {
        String url;
        if (vivaProfile.isInArabic()) {
            url = "https://www.carrier.example/ar/mobile/esim?source=mapp";
        } else {
            url = "https://www.carrier.example/en/mobile/esim?source=mapp";
        }
        openWebview(url, getString(R.string.esim_ia_howto));
    }
}
