/*
 * A scoped "configurations" event carrying mutable chat settings, an optional UI provider, and a
 * callback that takes settings and a non-null provider.
 */
package com.daldario.cloud.ui.structure

import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.ui.structure.configuration.ChatUIProvider

@Deprecated(message = "Will be removed in future release")
internal class ConfigurationEvent(
    var chatSettings: ChatSettings,
    var uiConfiguration: ChatUIProvider? = null,
    scope: StatementScope,
    var callback: (ChatSettings, ChatUIProvider) -> Unit
) : Event("configurations", scope)
