/*
 * Lets a log event callback pass each event straight to the host's session controller.
 */
package com.jallelor.sdk.coroutine

import com.jallelor.sdk.logging.LogEvent

internal class LogEventHandler(private val host: NativeBridge) : (LogEvent) -> Unit {
    override fun invoke(event: LogEvent) {
        forwardLogEvent(event)
    }

    /**
     * Fetches the controller afresh from the host for each event.
     */
    fun forwardLogEvent(event: LogEvent) {
        host.sessionController().logEvent(event)
    }
}
