package com.daldario.cloud.integration.core

import com.daldario.cloud.core.model.StatementScope

/**
 * Unavailability reason event.
 */
class UnavailableEvent
/**
 * The state is always Unavailable. reasonMsg is passed on as the event data.
 */
@Deprecated("Will be removed in a future release")
constructor(
    /**
     * True if form could be shown after this event.
     */
    val isFollowedByForm: Boolean,

    /**
     * Unavailability reason.
     */
    val unavailableReason: String,
    scope: StatementScope,
    reasonMsg: Any? = null
) :
    StateEvent(StateEvent.Unavailable, scope, reasonMsg) {

    // Without a scope argument, the event gets UnknownScope.
    constructor(isFollowedByForm: Boolean, unavailableReason: String, reasonMsg: Any? = null) :
            this(isFollowedByForm, unavailableReason, StatementScope.UnknownScope, reasonMsg)
}
