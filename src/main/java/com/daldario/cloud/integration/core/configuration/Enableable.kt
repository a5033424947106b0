package com.daldario.cloud.integration.core.configuration

/**
 * A configuration that can be switched on or off; null means unset.
 */
interface Enableable {
    var enabled: Boolean?
}
