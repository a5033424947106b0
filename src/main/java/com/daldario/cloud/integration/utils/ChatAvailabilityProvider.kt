package com.daldario.cloud.integration.utils

import com.daldario.cloud.core.utils.ErrorException
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.UnavailableReason
import com.daldario.cloud.integration.core.configuration.ChatSettings

/**
 * Tells whether the chat of an account is available, through a callback.
 */
interface ChatAvailabilityProvider {
    fun checkAvailability(account: AccountInfo, callback: (AvailabilityResult) -> Unit)

    /**
     * The settings were loaded: the chat is available when they say it is enabled.
     */
    fun notifySuccess(callback: (AvailabilityResult) -> Unit, account: AccountInfo, settings: ChatSettings) {
        callback(AvailabilityResult(account, settings.enabled).apply {
            if (!settings.enabled) reason = UnavailableReason("disabled", "The chat is not enabled for this account")
        })
    }

    /**
     * The settings could not be loaded: the chat is unavailable, with the error that stopped it.
     */
    fun notifyFailure(callback: (AvailabilityResult) -> Unit, account: AccountInfo, exception: Throwable) {
        callback(AvailabilityResult(account, false).apply {
            error = (exception as? ErrorException)?.error ?: exception as? NRError
                    ?: NRError("general_error", exception.message, exception)
            reason = UnavailableReason("error", error?.reason)
        })
    }
}
