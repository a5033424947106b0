/*
 * Mutable availability result for an account: the flag defaults to false, and reason and error
 * stay null until a caller sets them.
 */
package com.daldario.cloud.integration.utils

import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.UnavailableReason

@Deprecated(message = "Will be removed in a future release")
class AvailabilityResult(val account: AccountInfo, var isAvailable: Boolean = false) {
    var reason: UnavailableReason? = null
    var error: NRError? = null


    /**
     * The account is left out, so only the three status fields appear.
     */
    override fun toString(): String {
        return "[isAvailable]=$isAvailable, [reason]=$reason, [error]=$error"
    }
}
