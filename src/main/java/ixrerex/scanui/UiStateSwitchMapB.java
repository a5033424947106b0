/*
 * Builds a lookup table at class load that maps every UiState position from 0 to 16 to a distinct
 * switch case from 1 to 17. Because the positions are fixed indices rather than ordinals looked up
 * per constant, the enum must have at least 17 constants. Each assignment is wrapped so that a
 * missing START constant only skips that entry.
 */
package ixrerex.scanui;

/** Maps enum ordinals to switch case indices. */
public abstract class UiStateSwitchMapB {
    public static final int[] $SwitchMap$ixrerex$dui$UiState;

    static {
        // One slot per UiState constant, with the length taken from values().
        int[] iArr = new int[UiState.values().length];
        try {
            UiState state = UiState.START;
            // Positions 0 and 2 to 6 get cases 1 and 2 to 6, following their position order.
            iArr[0] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            UiState state = UiState.START;
            iArr[2] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            UiState state = UiState.START;
            iArr[3] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            UiState state = UiState.START;
            iArr[4] = 4;
        } catch (NoSuchFieldError unused) {
        }
        try {
            UiState state = UiState.START;
            iArr[5] = 5;
        } catch (NoSuchFieldError unused) {
        }
        try {
            UiState state = UiState.START;
            iArr[6] = 6;
        } catch (NoSuchFieldError unused) {
        }
        try {
            UiState state = UiState.START;
            // Here the order changes: 9 and 10 get cases 7 and 8, then 8 gets 9 and 7 gets 10.
            iArr[9] = 7;
        } catch (NoSuchFieldError unused) {
        }
        try {
            UiState state = UiState.START;
            iArr[10] = 8;
        } catch (NoSuchFieldError unused) {
        }
        try {
            UiState state = UiState.START;
            iArr[8] = 9;
        } catch (NoSuchFieldError unused) {
        }
        try {
            UiState state = UiState.START;
            iArr[7] = 10;
        } catch (NoSuchFieldError unused) {
        }
        try {
            UiState state = UiState.START;
            iArr[11] = 11;
        } catch (NoSuchFieldError unused) {
        }
        try {
            UiState state = UiState.START;
            // Position 1 gets case 12, late in the sequence, after 11 has taken case 11.
            iArr[1] = 12;
        } catch (NoSuchFieldError unused) {
        }
        try {
            UiState state = UiState.START;
            // Positions 12 to 16 then take cases 13 to 17 in order.
            iArr[12] = 13;
        } catch (NoSuchFieldError unused) {
        }
        try {
            UiState state = UiState.START;
            iArr[13] = 14;
        } catch (NoSuchFieldError unused) {
        }
        try {
            UiState state = UiState.START;
            iArr[14] = 15;
        } catch (NoSuchFieldError unused) {
        }
        try {
            UiState state = UiState.START;
            iArr[15] = 16;
        } catch (NoSuchFieldError unused) {
        }
        try {
            UiState state = UiState.START;
            iArr[16] = 17;
        } catch (NoSuchFieldError unused) {
        }
        $SwitchMap$ixrerex$dui$UiState = iArr;
    }
}
