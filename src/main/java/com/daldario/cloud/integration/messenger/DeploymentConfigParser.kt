/*
 * Turns an untyped deployment configuration into MessengerSettings, and falls back to default
 * MessengerSettings when the input is not a DeploymentConfig or its conversion gives null.
 */
package com.daldario.cloud.integration.messenger

import com.daldario.cloud.core.model.Parser
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.messenger.transport.shyrka.receive.DeploymentConfig

/**
 * Verify and convert the passed in deployment configuration into Messenger Config.
 */
@Deprecated("Will be removed in a future release")
class DeploymentConfigParser : Parser<Any, ChatSettings> {
    override fun parse(data: Any): MessengerSettings {
        // A safe cast, so input of any other type becomes null instead of throwing.
        val deploymentConfig = data as? DeploymentConfig

        return if (deploymentConfig != null) {
            // The with block lets DefaultMessengerLoadStrategy's scope supply toMessengerConfig,
            // whose result may be null.
            val messengerConfig = with(DefaultMessengerLoadStrategy) { deploymentConfig.toMessengerConfig() }

            if (messengerConfig != null) {
                return messengerConfig
            } else {
                MessengerSettings()
            }
        } else {
            MessengerSettings()
        }
    }
}
