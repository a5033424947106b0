/*
 * Rebuilds a scan state from a saved Bundle by matching the stored name and reading any extra
 * values the matched state needs. It returns null when the bundle is null, the name is unknown, or
 * required values are missing.
 */
package ixrerex.scanui

import android.os.Bundle
import com.ixrerex.sdk.enums.IxrerexCredentialPart
import com.ixrerex.sdk.enums.IxrerexScanMode
import ixrerex.scanui.A0
import ixrerex.scanui.getSerializableCompat
import ixrerex.scanui.w0
import ixrerex.scanui.x0
import ixrerex.scanui.z0

internal abstract class ScanState {

    companion object {
        fun restore(savedInstanceState: Bundle?): ScanState? {
            // The saved state name is the simple class name of the state
            return when (savedInstanceState?.getString("scanStateName")) {
                "A0" -> {
                    val part = savedInstanceState?.getSerializableCompat("scanStateCredentialPart", IxrerexCredentialPart::class.java)
                    val scanMode = savedInstanceState?.getSerializableCompat("scanStateScanMode", IxrerexScanMode::class.java)
                    // Both the credential part and the scan mode are required. If either is
                    // absent, no state is restored.
                    if (part != null && scanMode != null) {
                        A0(part, scanMode)
                    } else {
                        null
                    }
                }
                "z0" -> {
                    z0
                }
                "w0" -> {
                    // A missing credential part falls back to FRONT instead of making the restore
                    // fail.
                    val part = savedInstanceState?.getSerializableCompat("scanStateCredentialPart", IxrerexCredentialPart::class.java) ?: IxrerexCredentialPart.FRONT
                    w0(part)
                }
                "x0" -> {
                    // getBoolean yields false when the key is absent, so a missing flag restores
                    // with showSuccess false.
                    val showSuccess = savedInstanceState?.getBoolean("scanStateShowSuccess") ?: false
                    x0(showSuccess)
                }
                else -> null
            }
        }
    }
}
