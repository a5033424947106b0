package com.daldario.cloud.integration.core.configuration

/**
 * A configuration that takes over the values set on another one.
 */
interface Applyable {
    fun applyOther(other: Any?)
}
