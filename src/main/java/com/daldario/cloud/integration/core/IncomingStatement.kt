/*
 * ChatStatement subtype for received statements. It adds no members and only forwards its
 * constructors to ChatStatement.
 */
package com.daldario.cloud.integration.core

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.SystemUtil

open class IncomingStatement : ChatStatement {
    constructor() : super()
    @Deprecated("Will be removed in a future release")
    constructor(text: String, timestamp: Long = SystemUtil.generateTimestamp(), scope: StatementScope = StatementScope.UnknownScope ) : super(text, timestamp, scope)
    /**
     * Form without a scope that calls the two-argument ChatStatement constructor instead of
     * passing a scope.
     */
    constructor(text: String, timestamp: Long = SystemUtil.generateTimestamp()) : super(text, timestamp)
}
