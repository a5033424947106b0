/*
 * SystemStatement carrying a mutable list of notification strings; timestamp defaults to
 * SystemUtil.syncedCurrentTimeMillis(), and @JvmOverloads gives Java callers shorter constructors.
 */
package com.daldario.cloud.core.model

import com.daldario.cloud.core.utils.SystemUtil

import java.util.ArrayList

@Deprecated("Will be removed in a future release")
open class NotifiableSystemStatement @JvmOverloads constructor(
    var notifications: ArrayList<String>,
    text: String,
    scope: StatementScope = StatementScope.UnknownScope,
    timestamp: Long = SystemUtil.syncedCurrentTimeMillis()
) : SystemStatement(text, timestamp, scope)
