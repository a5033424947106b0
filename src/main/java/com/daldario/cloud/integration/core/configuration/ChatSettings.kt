package com.daldario.cloud.integration.core.configuration

/**
 * The settings a chat was loaded with: whether it is enabled, its branding texts and its UI settings.
 */
open class ChatSettings : EnalabilityValidator {
    var enabled: Boolean = true

    /**
     * Texts by branding key (e.g. "inputMessagePlaceholder"); a null value has no text.
     */
    var branding: Map<String, String?> = emptyMap()

    open var uiSettings: Any? = null

    /**
     * Has no say of its own about a feature: gives [globalFlag].
     */
    override fun isEnabled(name: String, globalFlag: Boolean?, flagIsFinal: Any?): Boolean? = globalFlag

    /**
     * The branding text for [key], or [fallback].
     */
    fun translate(key: String, fallback: String?): String? = branding[key] ?: fallback
}
