package com.daldario.cloud.ui.structure.controller

import android.content.Context
import androidx.fragment.app.Fragment
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.integration.messenger.DefaultMessengerLoadStrategy
import com.daldario.cloud.integration.messenger.MessengerAccount
import com.daldario.cloud.integration.messenger.MessengerEngine
import com.daldario.cloud.integration.utils.ChatEngineFactory
import com.daldario.cloud.ui.fragments.ChatFragment

/**
 * Loads a chat for an account: checks that the deployment is available, then makes the engine and the chat fragment
 * and hands the fragment (or the error) to the listener, on the main thread. [destruct] ends the chat.
 */
class ChatController private constructor(private val context: Context) {

    /**
     * The result of a load: the chat's fragment, or the error that stopped it.
     */
    class ChatLoadResponse(val fragment: Fragment? = null, val error: NRError? = null)

    fun interface ChatLoadedListener {
        fun onComplete(response: ChatLoadResponse)
    }

    class Builder(private val context: Context) {
        var engineFactory: ChatEngineFactory = ChatEngineFactory.Default()

        fun build(account: MessengerAccount, listener: ChatLoadedListener): ChatController =
            ChatController(context).also { it.load(account, engineFactory, listener) }
    }

    private var engine: MessengerEngine? = null
    private var destructed = false

    private fun load(account: MessengerAccount, engineFactory: ChatEngineFactory, listener: ChatLoadedListener) {
        DefaultMessengerLoadStrategy().checkAvailability(account) { result ->
            if (destructed) return@checkAvailability
            if (!result.isAvailable) {
                listener.onComplete(
                    ChatLoadResponse(error = result.error ?: NRError("chat_unavailable", result.reason?.toString()))
                )
                return@checkAvailability
            }
            val chatEngine = engineFactory.create(context, MessengerEngine::class.java).also { it.account = account }
            engine = chatEngine
            listener.onComplete(ChatLoadResponse(fragment = ChatFragment().also { it.engine = chatEngine }))
        }
    }

    /**
     * Ends the chat session and releases the engine.
     */
    fun destruct() {
        destructed = true
        engine?.end(true)
        engine = null
    }
}
