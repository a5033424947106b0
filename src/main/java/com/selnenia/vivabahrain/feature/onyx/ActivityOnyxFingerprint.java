package com.selnenia.vivabahrain.feature.onyx;

import android.app.Activity;

/**
 * Fingerprint capture screen; ControllerOnyxFingerprint only keeps a reference to it.
 */
public class ActivityOnyxFingerprint extends Activity {
}
