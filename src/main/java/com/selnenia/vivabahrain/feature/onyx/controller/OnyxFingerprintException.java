/*
 * Checked exception for Onyx fingerprint failures, with an optional message passed to Exception.
 */
package com.selnenia.vivabahrain.feature.onyx.controller;

public class OnyxFingerprintException extends Exception {
    // ==================== Constructors ====================

    public OnyxFingerprintException() {
        super();
    }

    public OnyxFingerprintException(String message) {
        super(message);
    }
}
