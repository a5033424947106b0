package com.daldario.cloud.core.utils

/**
 * Receives the events of the chat: either by the event alone, or with the name it is passed under.
 */
interface EventListener {
    fun handleEvent(event: Event) = handleEvent(event.name, event)

    fun handleEvent(name: String, event: Event)
}
