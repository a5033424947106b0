/*
 * Defines the "state" event, whose state field carries one of the names in the companion object,
 * optionally with scope, data and a postEvent callback handed to Event. The secondary constructors
 * fill in UnknownScope, so only the deprecated primary constructor takes a scope.
 */
package com.daldario.cloud.integration.core

import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.Event

/**
 * State event.
 */
open class StateEvent @Deprecated("Will be removed in a future release") @JvmOverloads constructor(
    val state: String,
    scope: StatementScope = StatementScope.UnknownScope,
    data: Any? = null,
    postEvent: (() -> Unit)? = null
) :
    Event("state", scope, data, postEvent) {

    /**
     * Calls the primary constructor with UnknownScope and keeps data and postEvent as given.
     */
    constructor(state: String, data: Any? = null, postEvent: (() -> Unit)? = null) :
            this(state, StatementScope.UnknownScope, data, postEvent)

    /**
     * Leaves postEvent to the primary constructor's default of null.
     */
    constructor(state: String, data: Any? = null) :
            this(state, StatementScope.UnknownScope, data)

    /**
     * State names are plain strings, and UnavailableEvent passes Unavailable as its state.
     */
    companion object {
        const val NetworkConnection = "Network_Connection"

        /**
         * Pending Acceptance.
         */
        const val Pending = "Pending_Acceptance"
        const val Closed = "Closed"

        /**
         * Connection states.
         */
        const val Connecting = "Connecting"
        const val Reconnecting = "Reconnecting"
        const val Disconnected = "Disconnected"
        const val Reconnected = "Reconnected"

        const val Idle = "Idle"

        /**
         * Chat web user interface states.
         */
        const val ChatWindowCreated = "Chat_Window_Created"
        const val ChatWindowDetached = "Chat_Window_Detached"
        const val AttachedToContext = "Chat_Window_Attached_Context"
        const val ChatWindowLoaded = "Chat_Window_Loaded"

        // A value can differ from its constant's name, as InQueue holds "In_Queue", so match on
        // the constant and not its spelling.
        const val Accepted = "Accepted"
        const val InQueue = "In_Queue"
        const val Created = "Created"
        const val Preparing = "Preparing"
        const val Prepared = "Prepared"
        const val Started = "Started"
        const val Ending = "Ending"
        const val Ended = "Ended"
        const val Canceled = "Canceled"
        const val Paused = "Paused"
        const val Resumed = "Resumed"
        const val Unavailable = "Unavailable"
    }
}
