/*
 * Holds chat settings and an optional UI configuration. isEnabled asks the UI configuration first
 * and falls back to chatSettings when it is unset or answers null.
 */
package com.daldario.cloud.ui.structure.configuration

import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.core.configuration.EnalabilityValidator

@Deprecated(message = "Will be removed in future release")
open class ConfigurationRepository<T: ChatSettings>(
    var chatSettings: T = ChatSettings() as T,
    uiConfiguration: ChatUIProvider? = null
) : EnalabilityValidator {

    lateinit var uiConfiguration: ChatUIProvider
    /**
     * Reads null until uiConfiguration is assigned. Assigning null leaves any existing value in
     * place.
     */
    var safeUiConfiguration: ChatUIProvider?
            get() = if (::uiConfiguration.isInitialized) {
                uiConfiguration
            } else {
                null
            }
            set(value) {
                value?.let { uiConfiguration = it }
            }

    init {
        safeUiConfiguration = uiConfiguration
    }

    override fun isEnabled(name: String, globalFlag: Boolean?, flagIsFinal: Any?): Boolean? {
        // A null from the UI side, such as for a name it does not handle, falls through to
        // chatSettings.
        return safeUiConfiguration?.isEnabled(name, globalFlag, flagIsFinal) ?: chatSettings.isEnabled(
            name,
            globalFlag,
            flagIsFinal
        )
    }
}
