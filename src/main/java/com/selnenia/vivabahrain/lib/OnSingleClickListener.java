package com.selnenia.vivabahrain.lib;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that lets one click through and ignores the clicks that follow it within the
 * interval (1 s unless given), so a double tap opens a screen or sends a request only once. Each
 * listener keeps its own time, so clicks on other listeners are not held back.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {

    private static final long DEFAULT_INTERVAL_MS = 1000;

    private final long intervalMs;
    private long lastClickTime = -1;

    public OnSingleClickListener() {
        this(DEFAULT_INTERVAL_MS);
    }

    public OnSingleClickListener(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public abstract void onPerformClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime >= 0 && now - lastClickTime < intervalMs)
            return;

        lastClickTime = now;
        onPerformClick(v);
    }
}
