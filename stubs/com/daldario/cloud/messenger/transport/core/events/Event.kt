// Stand-in for the chat vendor's messenger transport (not served by any registry): events a message can carry.
package com.daldario.cloud.messenger.transport.core.events

sealed class Event {
    object ConversationAutostart : Event()
    object ConversationDisconnect : Event()

    companion object {
        fun of(name: String): Event? = when (name) {
            "ConversationAutostart" -> ConversationAutostart
            "ConversationDisconnect" -> ConversationDisconnect
            else -> null
        }
    }
}
