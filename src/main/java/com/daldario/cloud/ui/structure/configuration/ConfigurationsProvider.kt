/*
 * Contract for supplying chat settings and the UI configuration within a StatementScope. Results
 * are delivered through the callback rather than returned.
 */
package com.daldario.cloud.ui.structure.configuration

import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.integration.core.configuration.ChatSettings

@Deprecated(message = "Will be removed in future release")
interface ConfigurationsProvider {

    fun provide(
        chatSettings: ChatSettings,
        uiConfiguration: ChatUIProvider,
        scope: StatementScope,
        callback: ((chatSettings: ChatSettings, uiConfiguration: ChatUIProvider) -> Unit)
    )
}
