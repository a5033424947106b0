package com.daldario.cloud.integration.core.configuration

/**
 * Tells whether a named feature is enabled: null when it has no say.
 */
interface EnalabilityValidator {
    fun isEnabled(name: String, globalFlag: Boolean? = null, flagIsFinal: Any? = null): Boolean?
}
