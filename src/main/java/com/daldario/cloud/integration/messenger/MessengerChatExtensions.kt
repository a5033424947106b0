package com.daldario.cloud.integration.messenger

import com.daldario.cloud.integration.core.history.ChatDataRequest
import com.daldario.cloud.messenger.transport.core.ApplicationType
import com.daldario.cloud.messenger.transport.core.Configuration
import com.daldario.cloud.messenger.transport.core.InternalConfigurationFactory
import com.daldario.cloud.messenger.transport.core.Message

/**
 * Messenger account to configuration
 */
fun MessengerAccount.configuration(reconnectionTimeout: Long = 300): Configuration = InternalConfigurationFactory.create(
    deploymentId,
    domain,
    ApplicationType.MESSENGER_SDK,
    "1.16.0",
    logging ?: true,
    reconnectionTimeout
)

/**
 * Simple log function that returns a string with basic important information about Message object for logging printing
 */
fun Message.log() = "[Message: [id: $id]]"

/**
 * True only for InitialRequest and ReconnectionRequest. produceChatData pauses transit and
 * invalidates the conversation cache for these reasons alone.
 */
fun ChatDataRequest.RequestReason.isReasonToFetchLatest() = this == ChatDataRequest.RequestReason.ReconnectionRequest || this == ChatDataRequest.RequestReason.InitialRequest
