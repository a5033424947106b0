/*
 * Sealed event payload; Started carries session flags, isResumed defaulting to false.
 */
package com.daldario.cloud.integration.messenger

sealed class StateEventData {

    class Started(
        val isNewSession: Boolean,
        val isAutoStartSession: Boolean,
        val isResumed: Boolean = false
    ): StateEventData()
}
