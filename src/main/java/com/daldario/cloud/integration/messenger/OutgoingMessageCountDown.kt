package com.daldario.cloud.integration.messenger

import android.util.Log
import kotlinx.coroutines.delay

/**
 * Waits [time] for the sent message to be confirmed (the countdown is canceled when it is). When it was not, the
 * message is handed back to be sent again while it has tries left, and otherwise fails by timeout.
 */
internal suspend fun countDownJob(time: Long, message: OutgoingMessage) {
    delay(time)
    if (message.countLeft.getAndDecrement() > 0) {
        Log.i("OutgoingMessage", "countDownJob: no confirmation, sending again ${message.id}")
        message.status = 99
        message.onCountDown?.invoke(message)
    } else {
        Log.i("OutgoingMessage", "countDownJob: no confirmation, failing ${message.id}")
        message.failMessage(OutgoingMessage.Timeout)
    }
}
