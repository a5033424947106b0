package com.daldario.cloud.integration.core.configuration

import com.daldario.cloud.core.model.Parser
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.messenger.transport.core.MessengerTransportSDK

/**
 * Loads the settings of a chat for an account: the transport fetches the configuration and the parser turns it into
 * [ChatSettings].
 */
interface ConfigurationLoadStrategy {
    var parser: Parser<Any, ChatSettings>?
    var messengerTransport: MessengerTransportSDK?

    suspend fun load(account: AccountInfo): Result<ChatSettings>
}
