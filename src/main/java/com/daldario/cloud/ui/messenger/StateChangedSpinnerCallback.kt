/*
 * No-argument callback that first asks the chat delegate to update the progress spinner component,
 * then starts the engine held by the UI handler.
 */
package com.daldario.cloud.ui.messenger

import com.daldario.cloud.ui.structure.handlers.ChatDelegate

internal class StateChangedSpinnerCallback(
    private val chatDelegate: ChatDelegate,
    private val chatUIHandler: MessengerChatUIHandler
) : () -> Unit {
    override fun invoke() {
        chatDelegate.updateCmp("ProgressSpinnerCmp")
        chatUIHandler.engine.start()
    }
}
