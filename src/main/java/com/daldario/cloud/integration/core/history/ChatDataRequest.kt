package com.daldario.cloud.integration.core.history

/**
 * A request for the chat's data (history): why it is made, where the response goes, and what runs once it was
 * answered.
 */
class ChatDataRequest @JvmOverloads constructor(
    val reason: RequestReason = RequestReason.InitialRequest,
    val callback: ((ChatDataResponse) -> Unit)? = null
) {
    /**
     * Runs after the response (or the failure) was handled.
     */
    var postRequestExec: (() -> Unit)? = null

    enum class RequestReason {
        InitialRequest,
        ReconnectionRequest,
        PrecedingRequest
    }

    enum class RequestStatus {
        Timeout,
        Error
    }

    override fun toString(): String = "ChatDataRequest[$reason]"
}
