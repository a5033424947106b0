/*
 * Shows one eSIM's plan in a bottom sheet and, when its profile allows download, lets the user
 * install it or view its QR code. The constructor covers the layout with skeletons and immediately
 * fetches the profile on a worker thread, then posts the result to the main thread to reveal the
 * plan and the ready or enabled state. Install and QR each first turn away a rooted device or an
 * active VPN, then fetch the profile again. They hand off to the listener set by display only when
 * allowDownload and allowGeoDownload are both 1.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.ControllerEsim;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.InitException;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.ixrerex.sdk.IxrerexSDK;
import com.segment.analytics.Analytics;

public class BottomSheetESimIa extends BottomSheetBase {
    /**
     * Supplies the SIM number, MSISDN, plan and activation code used by every fetch and display.
     * It is set once, in the constructor.
     */
    private final ParseProvider.ESim esim;
    private SkeletonLayout skeletonTxtState;
    private SkeletonLayout skeletonBtnInstallEsim;
    private SkeletonLayout skeletonIvPlanIcon;
    private SkeletonLayout skeletonTxtPlanLine;
    private SkeletonLayout skeletonTxtPlanName;
    private SkeletonLayout skeletonTxtPlanEsimIa;
    private View viewHowTo;
    /**
     * Written on the worker thread in viewQrCode and read by the callback it posts. It is null
     * when QR generation fails.
     */
    private Bitmap eSimQrCodeBitmap = null;
    /**
     * Null until display is called, yet the fetch started by the constructor may complete before
     * then.
     */
    private EsimIaListener listener = null;

    /**
     * The layout must be set before loadComponents, because its findViewById lookups depend on it.
     * initialize must come after them, since it uses those views and starts the profile fetch.
     */
    public BottomSheetESimIa(Context context, ParseProvider.ESim esim) {
        super(context);
        setContentView(R.layout.sheet_esim_ia);
        this.esim = esim;

        loadComponents();
        initialize();
    }

    private void loadComponents() {
        skeletonTxtState = findViewById(R.id.skeletonTxtState);
        skeletonBtnInstallEsim = findViewById(R.id.skeletonBtnInstallEsim);
        skeletonIvPlanIcon = findViewById(R.id.skeletonIvPlanIcon);
        skeletonTxtPlanLine = findViewById(R.id.skeletonTxtPlanLine);
        skeletonTxtPlanName = findViewById(R.id.skeletonTxtPlanName);
        skeletonTxtPlanEsimIa = findViewById(R.id.skeletonTxtPlanEsimIa);

        viewHowTo = findViewById(R.id.viewHowTo);
    }

    /**
     * Puts every plan field under a skeleton and hides the QR and how-to entries until the profile
     * allows download. The install button is made visible under its skeleton but gets no click
     * listener here.
     */
    private void initialize() {
        skeletonTxtState.showSkeleton();
        skeletonBtnInstallEsim.showSkeleton();

        skeletonBtnInstallEsim.findViewById(R.id.btnInstallEsim).setVisibility(View.VISIBLE);

        skeletonIvPlanIcon.showSkeleton();
        skeletonTxtPlanLine.showSkeleton();
        skeletonTxtPlanName.showSkeleton();
        skeletonTxtPlanEsimIa.showSkeleton();


        findViewById(R.id.llViewQrCode).setVisibility(View.GONE);
        viewHowTo.setOnClickListener(clickListenerViewHowTo);
        viewHowTo.setVisibility(View.GONE);
        loadEsimProfile();
    }

    /**
     * Expands the sheet fully before showing it and stores the listener used by all later
     * callbacks.
     */
    public void display(EsimIaListener listener) {
        this.listener = listener;
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        show();
        Analytics.with(getContext()).screen("Order track - contact us");
    }

    /**
     * The profile call blocks, so it runs on a plain thread. Only the view updates are posted to
     * the main looper, where Android requires view work to happen.
     */
    private void loadEsimProfile() {
        new Thread(() -> {
            final DataResult result = DataAccess.getInstance().getEsimProfileDetailsBySimNumber(esim.simNumber, esim.msisdn, true);

            new Handler(Looper.getMainLooper()).post(() -> {
                // If the sheet was never shown or has already been dismissed, the result is
                // dropped and the skeletons stay in place.
                if (!isShowing()) return;

                if (result.failed()) {
                    listener.onError(result);
                } else {
                    // The four state views become fully opaque on any successful result, whatever
                    // allowDownload is.
                    findViewById(R.id.viewState1).setAlpha(1f);
                    findViewById(R.id.viewState2).setAlpha(1f);
                    findViewById(R.id.viewState3).setAlpha(1f);
                    findViewById(R.id.viewState4).setAlpha(1f);

                    ParseProvider.EsimState esimState = (ParseProvider.EsimState) result.getData();
                    // displayEsimProfile must run first, because it attaches the install listener
                    // that checkIfEsimSupported may then remove.
                    displayEsimProfile(esimState.allowDownload);
                    if (esimState.allowDownload == 1) {
                        checkIfEsimSupported();
                    }
                }
            });
        }).start();
    }

    /**
     * Leaves the install button active only when all three conditions hold: API level 28 or
     * higher, ControllerEsim initializes and reports eSIM support, and isHuaweiServicesAvailable
     * is false. The && chain stops early, so initialize is never called below API 28. In every
     * other case, including an InitException, the button is styled as disabled and loses its click
     * listener.
     */
    private void checkIfEsimSupported() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && (ControllerEsim.getInstance().initialize(getContext()) && ControllerEsim.getInstance().isEsimSupported())
                    && !Environment.isHuaweiServicesAvailable(getContext())) {
                return;
            }
            Button btnInstallEsim = skeletonBtnInstallEsim.findViewById(R.id.btnInstallEsim);
            btnInstallEsim.setBackgroundResource(R.drawable.button_disabled);
            btnInstallEsim.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
            btnInstallEsim.setOnClickListener(null);
        } catch (InitException e) {
            Button btnInstallEsim = skeletonBtnInstallEsim.findViewById(R.id.btnInstallEsim);
            btnInstallEsim.setBackgroundResource(R.drawable.button_disabled);
            btnInstallEsim.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
            btnInstallEsim.setOnClickListener(null);
        }
    }

    // allowDownload
    // 0: Not allowed
    // 1: Yes allowed
    private void displayEsimProfile(int allowDownload) {
        skeletonIvPlanIcon.showOriginal();
        skeletonTxtPlanEsimIa.showOriginal();

        skeletonTxtPlanLine.showOriginal();
        ((TextView) skeletonTxtPlanLine.findViewById(R.id.txtPlanLine)).setText(esim.plan);


        skeletonTxtPlanName.showOriginal();
        ((TextView) skeletonTxtPlanName.findViewById(R.id.txtPlanName)).setText(esim.msisdn);

        skeletonTxtState.showOriginal();

        findViewById(R.id.llItemState).setVisibility(View.VISIBLE);


        // Only exactly 1 counts as allowed, so any other value takes the else branch. That branch
        // removes the QR entry and the install button from clOrderContainer rather than hiding
        // them.
        if (allowDownload == 1) {
            skeletonBtnInstallEsim.showOriginal();
            ((TextView) skeletonTxtState.findViewById(R.id.txtState)).setText(R.string.esim_ia_state_ready);
            skeletonBtnInstallEsim.findViewById(R.id.btnInstallEsim).setOnClickListener(clickListenerInstallEsim);
            findViewById(R.id.llViewQrCode).setOnClickListener(clickListenerViewQrCode);
            findViewById(R.id.llViewQrCode).setVisibility(View.VISIBLE);
            viewHowTo.setVisibility(View.VISIBLE);
            // llItemState was made VISIBLE above. Setting it INVISIBLE here hides it but keeps its
            // space in the layout.
            findViewById(R.id.llItemState).setVisibility(View.INVISIBLE);
        } else {
            ((ViewGroup) findViewById(R.id.clOrderContainer)).removeView(findViewById(R.id.llViewQrCode));
            ((ViewGroup) findViewById(R.id.clOrderContainer)).removeView(skeletonBtnInstallEsim);
            ((TextView) skeletonTxtState.findViewById(R.id.txtState)).setText(R.string.esim_ia_state_enabled);
        }
    }

    /**
     * One shared instance that displayEsimProfile attaches and that both fetch methods detach and
     * reattach around each request.
     */
    private final View.OnClickListener clickListenerInstallEsim = v -> installEsimClicked();

    private final OnSingleClickListener clickListenerViewHowTo = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            openHowTo();
        }
    };

    /**
     * Checks for a rooted device before checking for a VPN. Either check shows a NO_ACTION error
     * sheet whose callbacks are all empty, then dismisses this sheet, so no fetch starts.
     */
    private void installEsimClicked() {
        if (getContext() == null) return;

        if (IxrerexSDK.isRooted(getContext())) {
            new BottomSheetEsimIaError(getContext(), BottomSheetEsimIaError.LayoutView.NO_ACTION).display(BottomSheetEsimIaError.ViewState.ROOTED_DEVICE, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                @Override
                public void onTryAgain() {
                }

                @Override
                public void onPhysicalDelivery() {
                }

                @Override
                public void onContactUs() {
                }
            });
            dismiss();
            return;
        }

        if (Environment.isVpnConnected(getContext())) {
            new BottomSheetEsimIaError(getContext(), BottomSheetEsimIaError.LayoutView.NO_ACTION).display(BottomSheetEsimIaError.ViewState.VPN_CONNECTED, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                @Override
                public void onTryAgain() {
                }

                @Override
                public void onPhysicalDelivery() {
                }

                @Override
                public void onContactUs() {
                }
            });
            dismiss();
            return;
        }

        onCheckEsimProfileDetails();
    }

    /**
     * Clearing the text lets the button spinner show in its place. Detaching both click listeners
     * means taps during the request cannot start a second one.
     */
    private void onCheckEsimProfileDetails() {
        findViewById(R.id.pbButtonLoading).setVisibility(View.VISIBLE);
        ((Button) skeletonBtnInstallEsim.findViewById(R.id.btnInstallEsim)).setText("");
        skeletonBtnInstallEsim.findViewById(R.id.btnInstallEsim).setOnClickListener(null);

        findViewById(R.id.pbViewQrCodeLoading).setVisibility(View.VISIBLE);
        findViewById(R.id.txtViewQrCode).setVisibility(View.GONE);
        findViewById(R.id.llViewQrCode).setOnClickListener(null);

        new Thread(() -> {
            final DataResult result = DataAccess.getInstance().getEsimProfileDetailsBySimNumber(esim.simNumber, esim.msisdn, true);
            new Handler(Looper.getMainLooper()).post(() -> {
                // Controls are restored before the result is examined, so they come back on
                // failure as well as on success.
                findViewById(R.id.pbButtonLoading).setVisibility(View.GONE);
                ((Button) skeletonBtnInstallEsim.findViewById(R.id.btnInstallEsim)).setText(R.string.esim_ia_ready_activation_act);
                skeletonBtnInstallEsim.findViewById(R.id.btnInstallEsim).setOnClickListener(clickListenerInstallEsim);

                findViewById(R.id.pbViewQrCodeLoading).setVisibility(View.GONE);
                findViewById(R.id.txtViewQrCode).setVisibility(View.VISIBLE);
                findViewById(R.id.llViewQrCode).setOnClickListener(clickListenerViewQrCode);

                if (result.failed()) {
                    // Failure is the one outcome that leaves this sheet open.
                    listener.onError(result);
                    return;
                }

                if (result.succeeded()) {
                    ParseProvider.EsimState esimState = (ParseProvider.EsimState) result.getData();
                    // Calls onInstallEsim only when both flags are exactly 1. If allowGeoDownload
                    // is not 1, the out-of-country sheet is shown instead. If allowGeoDownload is
                    // 1 but allowDownload is not, neither branch runs and this sheet stays open
                    // with its controls restored.
                    if (esimState.allowDownload == 1 && esimState.allowGeoDownload == 1) {
                        if (listener != null) {
                            listener.onInstallEsim();
                        }
                        dismiss();
                        return;
                    }

                    if (esimState.allowGeoDownload != 1) {
                        if (getContext() == null) return;

                        new BottomSheetEsimIaError(getContext(), BottomSheetEsimIaError.LayoutView.ESIM_OUT_OF_COUNTRY).display(BottomSheetEsimIaError.ViewState.ESIM_OUT_OF_COUNTRY, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                            @Override
                            public void onTryAgain() {

                            }

                            @Override
                            public void onPhysicalDelivery() {

                            }

                            @Override
                            public void onContactUs() {

                            }
                        });

                        dismiss();
                    }
                }
            });
        }).start();
    }

    /**
     * Applies the same rooted-then-VPN checks as installEsimClicked, but ends in viewQrCode
     * instead of the profile check.
     */
    private final View.OnClickListener clickListenerViewQrCode = v -> {
        if (IxrerexSDK.isRooted(getContext())) {
            new BottomSheetEsimIaError(getContext(), BottomSheetEsimIaError.LayoutView.NO_ACTION).display(BottomSheetEsimIaError.ViewState.ROOTED_DEVICE, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                @Override
                public void onTryAgain() {
                }

                @Override
                public void onPhysicalDelivery() {
                }

                @Override
                public void onContactUs() {
                }
            });
            dismiss();
            return;
        }

        if (Environment.isVpnConnected(getContext())) {
            new BottomSheetEsimIaError(getContext(), BottomSheetEsimIaError.LayoutView.NO_ACTION).display(BottomSheetEsimIaError.ViewState.VPN_CONNECTED, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                @Override
                public void onTryAgain() {
                }

                @Override
                public void onPhysicalDelivery() {
                }

                @Override
                public void onContactUs() {
                }
            });
            dismiss();
            return;
        }

        viewQrCode();
    };

    /**
     * Repeats the profile check of onCheckEsimProfileDetails. It also renders the activation code
     * to a bitmap on the worker thread before posting back.
     */
    private void viewQrCode() {
        findViewById(R.id.pbButtonLoading).setVisibility(View.VISIBLE);
        ((Button) skeletonBtnInstallEsim.findViewById(R.id.btnInstallEsim)).setText("");
        skeletonBtnInstallEsim.findViewById(R.id.btnInstallEsim).setOnClickListener(null);

        findViewById(R.id.pbViewQrCodeLoading).setVisibility(View.VISIBLE);
        findViewById(R.id.txtViewQrCode).setVisibility(View.GONE);
        findViewById(R.id.llViewQrCode).setOnClickListener(null);

        new Thread(() -> {
            final DataResult result = DataAccess.getInstance().getEsimProfileDetailsBySimNumber(esim.simNumber, esim.msisdn, true);
            eSimQrCodeBitmap = generateQRCode(esim.activationCode);

            new Handler(Looper.getMainLooper()).post(() -> {
                findViewById(R.id.pbButtonLoading).setVisibility(View.GONE);
                ((Button) skeletonBtnInstallEsim.findViewById(R.id.btnInstallEsim)).setText(R.string.esim_ia_ready_activation_act);
                skeletonBtnInstallEsim.findViewById(R.id.btnInstallEsim).setOnClickListener(clickListenerInstallEsim);

                findViewById(R.id.pbViewQrCodeLoading).setVisibility(View.GONE);
                findViewById(R.id.txtViewQrCode).setVisibility(View.VISIBLE);
                findViewById(R.id.llViewQrCode).setOnClickListener(clickListenerViewQrCode);

                if (result.failed()) {
                    listener.onError(result);
                    return;
                }

                if (result.succeeded()) {
                    ParseProvider.EsimState esimState = (ParseProvider.EsimState) result.getData();
                    if (esimState.allowDownload == 1 && esimState.allowGeoDownload == 1) {
                        // dismiss runs immediately, so onViewQrCode arrives about 100 ms after the
                        // sheet closes. The bitmap it receives may be null.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (listener != null) {
                                listener.onViewQrCode(esim.activationCode, eSimQrCodeBitmap);
                            }
                        }, 100);
                        dismiss();
                        return;
                    }

                    if (esimState.allowGeoDownload != 1) {
                        if (getContext() == null) return;

                        new BottomSheetEsimIaError(getContext(), BottomSheetEsimIaError.LayoutView.ESIM_OUT_OF_COUNTRY).display(BottomSheetEsimIaError.ViewState.ESIM_OUT_OF_COUNTRY, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                            @Override
                            public void onTryAgain() {

                            }

                            @Override
                            public void onPhysicalDelivery() {

                            }

                            @Override
                            public void onContactUs() {

                            }
                        });

                        dismiss();
                    }
                }
            });
        }).start();
    }

    /**
     * Returns null when there is no context or when encoding throws. The esim_qrcode_size
     * dimension is a float in pixels that the int cast truncates, so 300.5 becomes 300, and a
     * square matrix of that size is requested. Each cell becomes one pixel, black when set and
     * white otherwise. At 300 × 300 the array holds 90,000 entries, and row y = 2 starts at offset
     * 600.
     */
    private Bitmap generateQRCode(String myCodeText) {
        if (getContext() == null) return null;
        // Set size
        int size = (int) getContext().getResources().getDimension(R.dimen.esim_qrcode_size);

        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // Encode the QR code
            BitMatrix bitMatrix = multiFormatWriter.encode(myCodeText, BarcodeFormat.QR_CODE, size, size,null);
            int w = bitMatrix.getWidth();
            int h = bitMatrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                int offset = y * w;
                for (int x = 0; x < w; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? getContext().getResources().getColor(R.color.colorblack) : getContext().getResources().getColor(R.color.colorwhite);
                }
            }
            // ARGB_4444 stores 16 bits per pixel.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
            bitmap.setPixels(pixels, 0, size, 0, 0, w, h);
            return bitmap;
        } catch (Exception ignored) {
            return null;
        }
    }

    // Open how to esim
    private void openHowTo() {
        // Does nothing until display has supplied a listener.
        if (listener != null) {
            listener.onViewHowTo();
        }
    }

    /**
     * Every callback is made on the main thread. onError receives a failed fetch result,
     * onViewQrCode receives the activation code and a possibly null bitmap, onInstallEsim fires
     * when both download flags are 1, and onViewHowTo fires from the how-to entry.
     */
    public interface EsimIaListener {
        void onError(DataResult failed);

        void onViewQrCode(String activationCode, Bitmap eSimQrCodeBitmap);

        void onInstallEsim();

        void onViewHowTo();
    }
}
