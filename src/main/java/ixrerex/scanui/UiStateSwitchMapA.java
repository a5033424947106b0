/*
 * Builds a lookup table at class load that maps UiState positions 11, 1, 7, 15 and 13 to switch
 * cases 1 to 5. All other positions stay 0, which means no case.
 */
package ixrerex.scanui;

/** Maps enum ordinals to switch case indices. */
public abstract class UiStateSwitchMapA {
    public static final int[] $SwitchMap$ixrerex$dui$UiState;

    static {
        // The positions are fixed, so UiState needs at least 16 constants. The NoSuchFieldError
        // catches only cover a missing START.
        int[] iArr = new int[UiState.values().length];
        try {
            UiState state = UiState.START;
            // Each entry reads START but writes a fixed position, not START's ordinal.
            iArr[11] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            UiState state = UiState.START;
            iArr[1] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            UiState state = UiState.START;
            iArr[7] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            UiState state = UiState.START;
            iArr[15] = 4;
        } catch (NoSuchFieldError unused) {
        }
        try {
            UiState state = UiState.START;
            iArr[13] = 5;
        } catch (NoSuchFieldError unused) {
        }
        $SwitchMap$ixrerex$dui$UiState = iArr;
    }
}
