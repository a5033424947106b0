/*
 * Restores the scan state from a saved Bundle, trying ScanState's names first and then matching
 * this class's own names. It returns null for a null bundle or an unknown name.
 */
package ixrerex.scanui

import android.os.Bundle
import com.ixrerex.sdk.data.IxrerexTiltState
import ixrerex.scanui.getSerializableCompat
import ixrerex.scanui.t
import ixrerex.scanui.u
import ixrerex.scanui.v
import ixrerex.scanui.w

internal class IDScanState {

    companion object {
        fun restore(savedInstanceState: Bundle?): ScanState? {
            // Only a null result from ScanState.restore reaches the name match below.
            var scanState: ScanState? = ScanState.restore(savedInstanceState)
            if (scanState != null) {
                return scanState
            }
            // The saved state name is the simple class name of the state
            return when (savedInstanceState?.getString("scanStateName")) {
                "w" -> {
                    // A missing tilt value yields null, so nothing is restored for "w".
                    savedInstanceState?.getSerializableCompat("scanStateTilt", IxrerexTiltState::class.java)?.let { w(it) }
                }
                "v" -> {
                    v
                }
                "u" -> {
                    u
                }
                "t" -> {
                    t
                }
                else -> null
            }
        }
    }
}
