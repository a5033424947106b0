package com.daldario.cloud.integration.core.history

/**
 * Produces the chat's data (history) for a request.
 */
interface ChatDataProducer {
    fun produceChatData(request: ChatDataRequest)

    /**
     * Has no data: answers every request with an empty response.
     */
    class Default : ChatDataProducer {
        override fun produceChatData(request: ChatDataRequest) {
            request.callback?.invoke(ChatDataResponse(emptyList(), false))
            request.postRequestExec?.invoke()
        }
    }
}
