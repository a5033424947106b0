package com.selnenia.vivabahrain;

import com.google.zxing.BarcodeFormat;

import java.util.Collections;
import java.util.List;

/**
 * Scans the QR code that another, trusted device shows (ActivityTrustedAddDevice) and returns its
 * text under "qrcode".
 */
public class ActivityTrustedQRCodeScanner extends ActivityCodeScanner {

    @Override
    protected List<BarcodeFormat> getFormats() {
        return Collections.singletonList(BarcodeFormat.QR_CODE);
    }

    @Override
    protected String getResultKey() {
        return "qrcode";
    }
}
