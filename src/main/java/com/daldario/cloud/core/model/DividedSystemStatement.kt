/*
 * Adds no state to SystemStatement; it only mirrors the parent's constructors, and the
 * two-argument one sets the scope to UnknownScope.
 */
package com.daldario.cloud.core.model

import com.daldario.cloud.core.utils.SystemUtil

class DividedSystemStatement @Deprecated("Will be removed in a future release") constructor(
    text: String = "",
    timestamp: Long = SystemUtil.generateTimestamp(),
    scope: StatementScope = StatementScope.UnknownScope
) : SystemStatement(text, timestamp, scope) {

    constructor(
        text: String = "",
        timestamp: Long = SystemUtil.generateTimestamp()
    ) : this(text, timestamp, StatementScope.UnknownScope)
}
