package com.daldario.cloud.core.model

import com.daldario.cloud.core.utils.NRError

/**
 * Notified of the chat's errors.
 */
interface ErrorListener {
    fun onError(error: NRError)
}
