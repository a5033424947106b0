package com.selnenia.vivabahrain.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.SwitchCompat;

import com.selnenia.vivabahrain.R;

/**
 * On/off switch whose first state comes from the "state" attribute (off when absent). A screen
 * that handles the clicks on the switch's row itself turns the switch's own clicks off with
 * disableSwitchClick and moves it with toggleSwitch and switchOff.
 */
public class SwitchView extends SwitchCompat {

    private boolean clickDisabled = false;

    public SwitchView(Context context) {
        super(context);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchView);
            try {
                setChecked(a.getBoolean(R.styleable.SwitchView_state, false));
            } finally {
                a.recycle();
            }
        }
    }

    public void toggleSwitch() {
        setChecked(!isChecked());
    }

    public void switchOff() {
        setChecked(false);
    }

    /**
     * Touches then go to the parent, and only the code moves the switch.
     */
    public void disableSwitchClick() {
        clickDisabled = true;
        setClickable(false);
        setFocusable(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clickDisabled)
            return false;

        return super.onTouchEvent(event);
    }
}
