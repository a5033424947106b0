/*
 * Saves no drawing state. onSaveInstanceState runs SignaturePad's logic but returns null, so
 * nothing is stored for this view on recreation.
 */
package com.selnenia.vivabahrain.lib;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.github.gcacace.signaturepad.views.SignaturePad;

public class FixedSignaturePad extends SignaturePad {
    public FixedSignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The super call is still made because Android's View requires it during state saving.
        super.onSaveInstanceState();
        // the saved state is discarded
        return null;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }
}
