package com.daldario.cloud.core.utils

/**
 * An error of the chat: a code (e.g. "configuration_error"), a reason and an optional description (a text or the
 * throwable that caused it).
 */
open class NRError @JvmOverloads constructor(
    val errorCode: String,
    val reason: String? = null,
    val description: Any? = null
) : Throwable("$errorCode: $reason", description as? Throwable) {

    override fun toString(): String = "NRError[$errorCode, reason:$reason, description:$description]"
}

/**
 * Carries an [NRError] where an exception is expected (e.g. a failed kotlin Result).
 */
class ErrorException(val error: NRError) : Exception(error.message, error)
