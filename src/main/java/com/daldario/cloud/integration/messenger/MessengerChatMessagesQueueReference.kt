package com.daldario.cloud.integration.messenger

/**
 * An implementation of a lambda function that is meant to handle the outgoing messages queue,
 * forwarding each ready message to [MessengerChat.queuedOutgoingMessageReady].
 */
internal class MessengerChatMessagesQueueReference(private val chat: MessengerChat): (OutgoingMessage) -> Unit {
    /**
     * Holds no state; every ready message goes straight to the chat.
     */
    override fun invoke(p1: OutgoingMessage) {
        chat.queuedOutgoingMessageReady(p1)
    }
}
