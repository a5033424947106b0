/*
 * Scans a code from the camera preview. onCreate limits the zxing reader to the formats from
 * getFormats. The camera opens in onResume once the CAMERA permission is held, asking for it first
 * if needed, and is released in onPause. Each preview frame goes to onPreviewFrame, which tries to
 * decode it; on the first success it releases the camera and finishes with the text in the result
 * Intent. The preview starts in whichever of openCamera or surfaceCreated runs second, since it
 * needs both the camera and a valid surface.
 */
package com.selnenia.vivabahrain;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.selnenia.vivabahrain.base.AppCompatActivityBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.lib.CustomContextWrapper;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Camera scanner: decodes the camera's preview frames with zxing until one holds a code, then
 * returns it with RESULT_OK under getResultKey() ("CODE"). With the ONLY_BARCODE extra set to 1 it
 * reads barcodes only; otherwise QR codes as well.
 */
public class ActivityCodeScanner extends AppCompatActivityBase implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * The seven linear formats. QR_CODE is added to a copy of this list unless only barcodes are
     * asked for.
     */
    private static final List<BarcodeFormat> BARCODES = Arrays.asList(BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.ITF);

    /**
     * One reader is reused for every frame. Its hints are set once in onCreate and its state is
     * reset after each decode attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera = null;
    private SurfaceView svPreview = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        Environment.LoadConfig(newBase, true);
        super.attachBaseContext(CustomContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_scanner);
        svPreview = findViewById(R.id.svPreview);
        svPreview.getHolder().addCallback(this);
        findViewById(R.id.btnScannerCancel).setOnClickListener(v -> finish());

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, getFormats());
        // Restricting POSSIBLE_FORMATS stops the reader from trying formats the opener did not ask
        // for.
        reader.setHints(hints);
    }

    /** The formats this scanner reads. */
    protected List<BarcodeFormat> getFormats() {
        // An ONLY_BARCODE extra of exactly 1 gives the seven barcode formats. A missing extra
        // (default 0) or any other value gives those seven plus QR_CODE, eight in all.
        if (getIntent().getIntExtra("ONLY_BARCODE", 0) == 1)
            return BARCODES;
        // A copy is needed because Arrays.asList returns a fixed-size list whose add throws
        // UnsupportedOperationException.
        List<BarcodeFormat> formats = new java.util.ArrayList<>(BARCODES);
        formats.add(BarcodeFormat.QR_CODE);
        return formats;
    }

    /** The result extra the opener reads. */
    protected String getResultKey() {
        return "CODE";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With permission already granted the camera opens at once. Otherwise the result arrives
        // in onRequestPermissionsResult under the same request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            openCamera();
        else
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 3001);
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this screen's request code is handled. A denial, or an empty result such as a
        // cancelled request, closes the scanner.
        if (requestCode == 3001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                openCamera();
            else
                finish();
        }
    }

    private void openCamera() {
        // openCamera can be reached from both onResume and the permission result, so a second call
        // while a camera is open does nothing.
        if (camera != null)
            return;
        try {
            // Camera.open returns null when there is no back-facing camera and throws
            // RuntimeException when the camera cannot be opened. Both cases end in finish below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            finish();
            return;
        }
        // The callback is registered before the preview starts, so every preview frame reaches
        // onPreviewFrame.
        camera.setPreviewCallback(this);
        // The surface may not exist yet. In that case surfaceCreated starts the preview when it is
        // ready.
        if (svPreview.getHolder().getSurface() != null && svPreview.getHolder().getSurface().isValid())
            startPreview(svPreview.getHolder());
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            // no preview on screen; frames still arrive through the callback
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is removed before stopping and releasing, so no frame is delivered for
            // a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The camera is null after release, so frames still queued are ignored.
        if (camera == null || data == null)
            return;
        // The preview size gives the frame's dimensions. The default preview format stores
        // luminance in the first width*height bytes, which is what PlanarYUVLuminanceSource reads;
        // at 640x480 that is the first 307200 bytes. The whole frame is used as the crop, without
        // mirroring.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        Result result;
        try {
            // A ReaderException, such as no code found in this frame, just returns and waits for
            // the next frame.
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;
        } finally {
            // The finally block resets the reader after every attempt, successful or not, before
            // the next frame.
            reader.reset();
        }
        // The camera is released before finishing so that no further frame decodes a second
        // result.
        releaseCamera();
        Intent intent = new Intent();
        intent.putExtra(getResultKey(), result.getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // If the camera is not open yet, openCamera starts the preview itself once it succeeds.
        if (camera != null)
            startPreview(holder);
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // Only the preview stops here. Releasing the camera is left to onPause.
        if (camera != null)
            camera.stopPreview();
    }
}
