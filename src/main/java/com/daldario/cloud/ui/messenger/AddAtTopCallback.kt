/*
 * Callback object that forwards each received list of chat elements to the UI handler's addAtTop.
 */
package com.daldario.cloud.ui.messenger

import com.daldario.cloud.ui.structure.elements.ChatElement

internal class AddAtTopCallback(
    private val chatUIHandler: MessengerChatUIHandler
) : (List<ChatElement>) -> Unit {
    override fun invoke(chatElements: List<ChatElement>) {
        chatUIHandler.addAtTop(chatElements)
    }
}
