/*
 * Wraps the native ALE core so that creating and destroying requests cannot run against a core
 * that has already been deleted. The lock and the valid flag are shared state. Once delete has
 * run, createRequest throws, and destroyRequest frees the request on its own instead of going
 * through the core.
 */
package ixrerex.core;

import com.ixrerex.ale.swig.ALECore;
import com.ixrerex.ale.swig.ALERequest;
import com.ixrerex.ale.swig.ALESettings;

public final class SafeAleCore extends ALECore {
    public final Object lock = new Object();
    /**
     * Starts true. Only delete clears it, always while holding lock, and nothing sets it back.
     */
    public boolean valid = true;

    public SafeAleCore(ALESettings aLESettings) {
        super(aLESettings);
    }

    @Override // com.ixrerex.ale.swig.ALECore
    public final ALERequest createRequest() throws Exception {
        synchronized (this.lock) {
            if (this.valid) {
                return super.createRequest();
            }
            throw new Exception("AleCore instance not valid");
        }
    }

    @Override // com.ixrerex.ale.swig.ALECore
    public final synchronized void delete() {
        synchronized (this.lock) {
            // The flag is cleared before the native delete, so any call waiting on lock sees the
            // core as gone once it gets in.
            this.valid = false;
            super.delete();
        }
    }

    @Override // com.ixrerex.ale.swig.ALECore
    public final void destroyRequest(ALERequest aLERequest) {
        synchronized (this.lock) {
            if (this.valid) {
                super.destroyRequest(aLERequest);
            } else {
                // With the core deleted, the request is freed directly, and any exception from
                // that is dropped.
                try {
                    aLERequest.delete();
                } catch (Exception unused) {
                }
            }
        }
    }
}
