/*
 * Builds lookup tables at class load that turn enum ordinals into small case numbers for switch
 * statements on ScanStatus and ScanMode. An entry left at 0 means the constant has no case. Each
 * assignment sits in its own try, so a missing enum constant only leaves its entry at 0 and does
 * not stop the rest of the table from being built.
 */
package ixrerex.core;

import com.ixrerex.core.data.ScanMode;

/** Maps enum ordinals to switch case indices. */
public abstract class ScanModeSwitchMap {
    public static final int[] $SwitchMap$ixrerex$core$ScanStatus;
    public static final int[] $SwitchMap$com$ixrerex$core$data$ScanMode;

    static {
        // Only position 4 is filled. It is set to case 1 after reading FINISHED, so every other
        // status maps to 0.
        int[] iArr = new int[ScanStatus.values().length];
        try {
            ScanStatus status = ScanStatus.FINISHED;
            iArr[4] = 1;
        } catch (NoSuchFieldError unused) {
        }
        $SwitchMap$ixrerex$core$ScanStatus = iArr;
        // The array has one slot per ScanMode constant. The ten modes below get cases 1 to 10 by
        // their actual ordinals, so a reordered enum still maps right.
        int[] iArr2 = new int[ScanMode.values().length];
        try {
            iArr2[ScanMode.DOCFINDER.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr2[ScanMode.PDF417.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr2[ScanMode.FACE_MANUAL.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr2[ScanMode.MANUAL.ordinal()] = 4;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr2[ScanMode.NFC.ordinal()] = 5;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr2[ScanMode.FACE_JALLELOR.ordinal()] = 6;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr2[ScanMode.IXREREX_LIVENESS.ordinal()] = 7;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr2[ScanMode.IXREREX_PREMIUM.ordinal()] = 8;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr2[ScanMode.FILE.ordinal()] = 9;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr2[ScanMode.WEB.ordinal()] = 10;
        } catch (NoSuchFieldError unused) {
        }
        $SwitchMap$com$ixrerex$core$data$ScanMode = iArr2;
    }
}
