package com.daldario.cloud.integration.core

/**
 * Why a chat is not available.
 */
class UnavailableReason(val reason: String, val description: String? = null) {
    override fun toString(): String = "$reason${description?.let { ": $it" } ?: ""}"
}
