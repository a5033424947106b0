/*
 * Chat bar feature flags, where null means unset and lets ChatUIProvider fall back to the global
 * flag.
 */
package com.daldario.cloud.ui.structure.configuration

import com.daldario.cloud.integration.core.configuration.Enableable

@Deprecated(message = "Will be removed in future release")
class ChatbarCmpConfig(override var enabled: Boolean? = null) : Enableable {
    var endLiveChatSupport: Boolean? = null
}
