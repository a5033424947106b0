/*
 * Lazily created, process-wide holder that lets other code reach an ActivityOnyxFingerprint
 * through one shared reference. The single instance is built on the first getInstance call and
 * kept in a static field. The activity reference stays until setActivityOnyxFingerprint replaces
 * it, or until it is set to null.
 */
package com.selnenia.vivabahrain.feature.onyx.controller;

import com.selnenia.vivabahrain.feature.onyx.ActivityOnyxFingerprint;

public class ControllerOnyxFingerprint {
    // ==================== Public Enums ====================
    public enum ScanType { NA, ESIM_INSTANT_ACTIVATION }
    public enum FingerprintRequired { NONE, THUMB, LEFT1, LEFT2, LEFT3, LEFT4, RIGHT1, RIGHT2, RIGHT3, RIGHT4 }

    // ==================== Private Members ====================
    private static ControllerOnyxFingerprint instance = null;
    private ActivityOnyxFingerprint activityOnyxFingerprint = null;

    // ==================== Constructors ====================
    private ControllerOnyxFingerprint() {
    }

    public static ControllerOnyxFingerprint getInstance() {
        if (instance == null) {
            instance = new ControllerOnyxFingerprint();
        }

        return instance;
    }

    // ==================== User Methods ====================
    public void setActivityOnyxFingerprint(ActivityOnyxFingerprint activityOnyxFingerprint) {
        // The singleton holds this activity strongly until the reference is replaced or set to
        // null.
        this.activityOnyxFingerprint = activityOnyxFingerprint;
    }

    public ActivityOnyxFingerprint getActivityOnyxFingerprint() {
        return this.activityOnyxFingerprint;
    }
}
