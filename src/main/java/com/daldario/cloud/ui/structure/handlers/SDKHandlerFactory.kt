/*
 * Maps an account to its chat handler. Only a MessengerAccount is supported; it gets a
 * MessengerEngine from engineFactory, and any other account gets null. engineFactory can be
 * replaced before getHandler is called.
 */
package com.daldario.cloud.ui.structure.handlers

import android.content.Context
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.history.ChatDataProducer
import com.daldario.cloud.integration.messenger.MessengerAccount
import com.daldario.cloud.integration.messenger.MessengerEngine
import com.daldario.cloud.integration.utils.ChatEngineFactory
import com.daldario.cloud.ui.messenger.MessengerChatUIHandler

class SDKHandlerFactory : HandlerFactory {

    var engineFactory: ChatEngineFactory = ChatEngineFactory.Default()

    override fun getHandler(context: Context, account: AccountInfo): ChatHandler? =
        when (account) {
            is MessengerAccount -> {
                val engine = engineFactory.create(context, MessengerEngine::class.java)
                // The engine itself is used as the history producer when it implements
                // ChatDataProducer. Otherwise a ChatDataProducer.Default is used.
                MessengerChatUIHandler(
                    context,
                    engine,
                    engine as? ChatDataProducer ?: ChatDataProducer.Default()
                )
            }
            else -> null
        }
}
