package com.daldario.cloud.integration.messenger

/**
 * Errors of the messenger integration itself, with the text they are reported with.
 */
enum class InternalError(private val description: String) {
    ConfigurationLoadError("Failed to load the deployment configuration of the messenger");

    fun format(): String = "$name: $description"
}
