/*
 * Shows an eSIM QR code in a bottom sheet, taken either from a bitmap given to the constructor or
 * generated with ZXing from the string passed to display. The bitmap field is shared: initialize
 * fills it when it starts empty, and the share and view-instructions handlers read it. Share
 * writes the image to a cache JPEG, gets a content URI for it and opens a system chooser; view
 * instructions hands the bitmap to the listener. Each handler dismisses the sheet only when it had
 * an image to act on.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim.element;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.lib.CustomFileProvider;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;

public class BottomSheetEsimQrCode extends BottomSheetBase {

    /**** Listeners ****/
    public interface IEsimQrCode {
        /**
         * Receives the QR image on display when the user asks for install instructions.
         */
        void onInstallInstructions(Bitmap bitmap);
    }

    /**** Variables ****/
    private boolean cancellable = true;
    private IEsimQrCode listener = null;
    /**
     * Null until a QR code is generated, unless the constructor supplied one; a supplied bitmap is
     * shown as is, and the value passed to display is then not encoded.
     */
    private Bitmap bitmap;

    /**** Constructor ****/
    public BottomSheetEsimQrCode(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
        setContentView(R.layout.sheet_esim_ia_qrcode);
    }

    /**** Private Functions ****/
    protected Uri convertBitmapToPath(Bitmap bitmap) {
        // Uses the external cache and falls back to the internal cache when no external one is
        // available. Every call overwrites the same qrcode.jpg, so only the latest image is kept.
        // Any exception, including the NullPointerException from a null bitmap, is logged and
        // gives a null return.
        try {
            // Get cache dir
            File parent = getContext().getExternalCacheDir();
            if (parent == null) parent = getContext().getCacheDir();

            // Create banners folder if not exists
            File folder = new File(parent.getPath(), DataAccess.CACHETYPE.BANNERS.name());
            // A plain file with the folder's name is deleted first so that mkdir can create the
            // directory; if the folder still cannot be made, createNewFile below throws and the
            // method returns null.
            if (!folder.isDirectory() || folder.isFile()) {
                folder.delete();
                folder.mkdir();
            }

            File file = new File(folder.getPath(), "qrcode.jpg");

            // Delete the file if it exists and recreate it
            if (file.exists()) file.delete();

            file.createNewFile();
            try (FileOutputStream fOut = new FileOutputStream(file)) {
                // Quality 100 is JPEG's highest setting; try-with-resources closes the stream
                // before the URI is built.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            }

            // Get a shareable uri for the file
            return CustomFileProvider.getUriForFile(getContext().getApplicationContext(), getContext().getPackageName() + ".provider", file);

        } catch (Exception e) {
            Log.w("BottomSheetEsimQrCode", "Could not write QR code image", e);
            return null;
        }
    }
    private final OnSingleClickListener clickListenerShare = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            // A null bitmap or failed write gives a null uri. The chooser is not started then.
            Uri uri = convertBitmapToPath(bitmap);
            if (uri == null) return;

            // -- Share the file --
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // NEW_TASK lets the chooser start from the sheet's context even when that is not an
            // activity, and the read-grant flag lets the chosen app open the content URI.
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.setType("image/jpg");
            getContext().startActivity(Intent.createChooser(sendIntent, getContext().getString(R.string.generic_share_with)));

            dismiss();
        }
    };
    private final OnSingleClickListener clickListenerViewInstructions = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            // A tap before the posted generation has run, or after it failed, does nothing and
            // leaves the sheet open.
            if(bitmap == null) return;
            if(listener != null) listener.onInstallInstructions(bitmap);
            dismiss();
        }
    };

    /**** Public Functions ****/
    @Override
    public void setCancelable(boolean cancelable) {
        this.cancellable = cancelable;
        if(cancelable) {
            getBehavior().setHideable(true);
            setCanceledOnTouchOutside(true);
        } else {
            getBehavior().setHideable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onBackPressed() {
        if(cancellable) super.onBackPressed();
    }

    /**
     * Opens expanded; displayModal does the same and also blocks back presses, outside taps and
     * swipe-to-hide.
     */
    public void display(String value, IEsimQrCode listener) {
        this.listener = listener;
        initialize(value);
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        show();
    }
    public void displayModal(String value, IEsimQrCode listener) {
        this.listener = listener;
        initialize(value);
        setCancelable(false);
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        show();
    }

    /**
     * The close icon always dismisses, modal or not.
     */
    private void initialize(String value) {
        // -- Handle buttons --
        findViewById(R.id.ivHeaderClose).setOnClickListener(view -> dismiss());
        findViewById(R.id.btnShare).setOnClickListener(clickListenerShare);
        findViewById(R.id.btnViewInstructions).setOnClickListener(clickListenerViewInstructions);

        // -- Generate the QR Code --
        if(bitmap == null) {
            // Generation is posted to the main thread and runs after the current work finishes, so
            // the sheet can show before the image is set, and until then both handlers see no
            // bitmap.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(() -> {
                bitmap = generateQRCode(value);
                ((ImageView)findViewById(R.id.ivQrCode)).setImageBitmap(bitmap);
            });
        } else {
            ((ImageView)findViewById(R.id.ivQrCode)).setImageBitmap(bitmap);
        }

    }

    /**
     * Returns null when there is no context or ZXing throws, for example on an empty value; the
     * caller then sets a null image.
     */
    private Bitmap generateQRCode(String value) {
        if(getContext() == null) return null;
        // Size in pixels from the dimension resource, truncated to int and requested as both width
        // and height.
        int dimension = (int)getContext().getResources().getDimension(R.dimen.esim_qrcode_size);
        try {
            // Generate the QRCode
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix matrix = writer.encode(value, BarcodeFormat.QR_CODE, dimension, dimension, null);

            // Wrap QRCode
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // Pixels are stored row by row, so module (x, y) goes to y * width + x; with width
            // 300, the module at x 5, y 2 lands at index 605. Set modules are black and all others
            // white.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = matrix.get(x, y) ? getContext().getResources().getColor(R.color.colorblack) : getContext().getResources().getColor(R.color.colorwhite);
                }
            }

            // Write qr-code as image
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch(Exception ignored) {
            return null;
        }
    }

}
