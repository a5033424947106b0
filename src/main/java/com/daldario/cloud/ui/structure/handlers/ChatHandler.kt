/*
 * The full handler contract. It combines event listening, custom string lookup and the confined
 * chat lifecycle, and adds accessors for the engine, configuration, data producer and repository
 * plus pause and resume hooks. The provide defaults return their input unchanged.
 */
package com.daldario.cloud.ui.structure.handlers

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.integration.core.ChatEngine
import com.daldario.cloud.integration.core.history.ChatDataProducer
import com.daldario.cloud.ui.adapter.ChatRepository
import com.daldario.cloud.ui.structure.configuration.ConfigurationRepository
import com.daldario.cloud.ui.structure.providers.CustomStringProvider

@Deprecated("Will be removed in future release")
interface ChatHandler : EventListener, CustomStringProvider,
    ConfinedChatHandler {


    fun setListener(listener: EventListener?) {}
    fun getEngine(): ChatEngine<*, *>
    fun getConfigurationRepository(): ConfigurationRepository<*>
    fun getChatDataProducer(): ChatDataProducer = ChatDataProducer.Default()

        fun getChatRepository(): ChatRepository

    fun postAccepted(message: ChatStatement) {}

    // override to do something when the handler is paused
    fun onPause()

    // override to do something when the handler is resumed
    fun onResume()

    /**
     * Casts the argument to a non-null String before delegating, so a null or non-String argument
     * makes the cast throw.
     */
    fun provide(o: Any?): Any? = provide(o as String)
    fun provide(input: String): String = input

    /**
     * By default returns the id itself and never uses fallback.
     */
    override fun provide(id: String, fallback: String): String = id

}
