package com.daldario.cloud.integration.messenger

import android.util.Log
import com.daldario.cloud.integration.core.history.ChatDataRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Extension responsible to prepare for history download and begin the history load, then waits for the request timeout and then handles request failed attempts.
 */
internal suspend fun ChatDataRequest.produceChatData(chat: MessengerChat) {
    // Logs the reason and current chatState before any state is changed.
    Log.d("MessengerChat","loadChatData: requesting history load. [reason = $reason]" +
            "\n>>>>> Fetching history on chatState = ${chat.chatState}")

    // Only initial and reconnection loads pause transit and reset the cached conversation before
    // loading.
    if (reason.isReasonToFetchLatest()) {
        chat.pauseMessagesTransit()
        // An already set postRequestExec is kept; one is created only when absent.
        if (postRequestExec == null) postRequestExec = chat.postRequestExecFor()
        chat.fetchedChatStart = false
        chat.client.invalidateConversationCache()
    }

    try {
        chat.historyLoad()
        // If this job is not canceled within chatDataRequestTimeout, the request is reported as a
        // Timeout failure.
        delay(chat.chatDataRequestTimeout)
        chat.onChatDataRequestFailure(ChatDataRequest.RequestStatus.Timeout)
    } catch (e: Exception) {
        // Cancellation is only logged and never reported as a failure.
        when (e) {
            is CancellationException -> Log.i("MessengerChat","history job got canceled")
            else -> {
                e.printStackTrace()
                chat.onChatDataRequestFailure(ChatDataRequest.RequestStatus.Error)
            }
        }
    }

}
