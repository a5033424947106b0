/*
 * Holds a state string with optional data and reports each assignment of state to stateChanged, if
 * set.
 */
package com.daldario.cloud.integration.core

import kotlin.properties.Delegates

@Deprecated("Will be removed in a future release")
internal class StateData(state: String, var data: Any? = null) {
    var stateChanged :((String, String)->Unit)? = null
    /**
     * Fires after every assignment, even when the value is unchanged.
     */
    var state by Delegates.observable(state) { property, oldValue, newValue ->
        stateChanged?.invoke(oldValue, newValue)
    }
}
