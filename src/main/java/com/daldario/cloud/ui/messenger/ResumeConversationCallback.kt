/*
 * Reacts to an availability check: when the result is available it starts the messenger engine,
 * otherwise it sends an Unavailable state event through the UI handler.
 */
package com.daldario.cloud.ui.messenger

import com.daldario.cloud.integration.messenger.MessengerEngine
import com.daldario.cloud.integration.utils.AvailabilityResult

internal class ResumeConversationCallback(
    private val engine: MessengerEngine,
    private val chatUIHandler: MessengerChatUIHandler
) : (AvailabilityResult) -> Unit {
    override fun invoke(availabilityResult: AvailabilityResult) {
        if (availabilityResult.isAvailable) {
            engine.start()
        } else {
            chatUIHandler.passStateEvent("Unavailable")
        }
    }
}
