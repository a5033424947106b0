/*
 * Pairs an add-on with the moment it was marked pending, so callers can tell when that pending
 * state has lasted five minutes.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.model;

import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;

import java.util.Date;

public class AddonPending {

    private final long timeStamp;
    private final StcAddon addon;

    /**
     * The timestamp must be in epoch milliseconds, because isTimeOut compares it with
     * Date.getTime().
     */
    public AddonPending(long timeStamp, StcAddon addon) {
        this.timeStamp = timeStamp;
        this.addon = addon;
    }

    public StcAddon getAddon() {
        return addon;
    }

    public boolean isTimeOut() {
        long currentTime = new Date().getTime();

        // times out after five minutes
        return currentTime - timeStamp >= 300000L;
    }
}
