/*
 * Builds a chat engine from the class asked for. Default returns a new MessengerChat when the
 * class is MessengerEngine or MessengerChat, and throws IllegalArgumentException for any other
 * class.
 */
package com.daldario.cloud.integration.utils

import android.content.Context
import com.daldario.cloud.integration.messenger.MessengerChat
import com.daldario.cloud.integration.messenger.MessengerEngine

/**
 * Makes the chat engine of a given type.
 */
interface ChatEngineFactory {
    fun <T> create(context: Context, engineType: Class<T>): T

    /**
     * Knows the messenger engine.
     */
    class Default : ChatEngineFactory {
        /**
         * The cast to T is unchecked. It holds only for the two classes matched below.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T> create(context: Context, engineType: Class<T>): T = when (engineType) {
            MessengerEngine::class.java, MessengerChat::class.java -> MessengerChat(context) as T
            else -> throw IllegalArgumentException("No chat engine of type ${engineType.name}")
        }
    }
}
