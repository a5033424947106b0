package com.daldario.cloud.integration.messenger

import com.daldario.cloud.integration.core.configuration.ConfigurationLoadStrategy
import com.daldario.cloud.messenger.transport.core.MessengerTransportSDK

/**
 * Interface for the Chat Integrations UiFactory block handling SDK init and loading. Includes the
 * Messenger SDK.
 */
@Deprecated("Will be removed in a future release")
interface MessengerLoadStrategy : ConfigurationLoadStrategy {

    /**
     * Implementations may supply a MessengerTransportSDK (null: one is made for each load), and the property stays writable.
     */
    override var messengerTransport: MessengerTransportSDK?

}
