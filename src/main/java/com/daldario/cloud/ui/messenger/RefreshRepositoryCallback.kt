/*
 * Callback object that passes each received list of chat items to the UI handler's
 * refreshRepository.
 */
package com.daldario.cloud.ui.messenger

import com.daldario.cloud.ui.structure.elements.ChatElement

internal class RefreshRepositoryCallback(
    private val messengerChatUIHandler: MessengerChatUIHandler
) : (List<ChatElement>) -> Unit {
    override fun invoke(chatItems: List<ChatElement>) {
        messengerChatUIHandler.refreshRepository(chatItems)
    }
}
