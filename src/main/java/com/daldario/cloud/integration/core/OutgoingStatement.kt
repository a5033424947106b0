package com.daldario.cloud.integration.core

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.SystemUtil

/**
 * OutgoingStatement contains a message that is sent by the customer using the SDK to the agent.
 */
open class OutgoingStatement : ChatStatement {
    /**
     * Name of the customer's nickname
     */
    var producedBy: String? = null

    /**
     * Constructor
     */
    constructor() : super()

    /**
     * Constructor
     *
     * @param text The text sent from the customer
     * @param timestamp
     * @param producedBy Customer's nickname
     */
    constructor(
        text: String,
        timestamp: Long = SystemUtil.generateTimestamp(),
        producedBy: String? = null
    ) : super(text, timestamp) {
        // producedBy is not passed to ChatStatement. Each constructor sets it only after super has
        // run, and the no-argument constructor leaves it null.
        this.producedBy = producedBy
    }

    /**
     * Constructor
     *
     * @param text The text sent from the customer
     * @param scope How the statement will be received.
     * @param producedBy Customer's nickname
     */
    @Deprecated("Will be removed in a future release")
    constructor(
        text: String,
        scope: StatementScope,
        producedBy: String? = null
    ) : super(text, scope = scope) {
        // Only scope is passed by name here, so the timestamp comes from the ChatStatement default
        // rather than from SystemUtil.generateTimestamp() in this class.
        this.producedBy = producedBy
    }

    /**
     * Constructor
     *
     * @param text The text sent from the customer
     * @param timestamp
     * @param scope How the statement will be received.
     * @param producedBy Customer's nickname
     */
    @Deprecated("Will be removed in a future release")
    constructor(
        text: String,
        timestamp: Long= SystemUtil.generateTimestamp(),
        scope: StatementScope = StatementScope.UnknownScope,
        producedBy: String? = null
    ) : super(text, timestamp, scope) {
        this.producedBy = producedBy
    }

    @Deprecated("Will be removed in a future release")
    @JvmOverloads
    constructor(
        text: String,
        timestamp: Long = SystemUtil.generateTimestamp(),
        scope: StatementScope = StatementScope.UnknownScope
    ) : super(text, timestamp, scope)
}
