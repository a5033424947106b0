/*
 * ChatStatement subtype that writes its concrete class name and timestamp to the Android debug log
 * whenever an instance, or a subclass instance, is created.
 */
package com.daldario.cloud.core.model

import android.util.Log

import com.daldario.cloud.core.utils.SystemUtil

open class SystemStatement @Deprecated("Will be removed in a future release") constructor(
    text: String = "",
    timestamp: Long = SystemUtil.generateTimestamp(),
    scope: StatementScope = StatementScope.UnknownScope
) : ChatStatement(text, timestamp, scope) {
    /**
     * Runs for every constructor path, so javaClass.simpleName reports subclasses such as
     * RemovableSystemStatement.
     */
    init {
        Log.d("removableSystem", "init: type = ${javaClass.simpleName}, timestamp = $timestamp")
    }

    constructor(
        text: String = "",
        timestamp: Long = SystemUtil.generateTimestamp()
    ) : this(text, timestamp, StatementScope.UnknownScope)
}
