/*
 * NotifiableSystemStatement whose notifications list arrives as removalNotifications; it adds no
 * fields, only constructor overloads.
 */
package com.daldario.cloud.core.model

import com.daldario.cloud.core.utils.SystemUtil

import java.util.ArrayList

open class RemovableSystemStatement @Deprecated("Will be removed in a future release") @JvmOverloads constructor(
    removalNotifications: ArrayList<String>,
    text: String,
    scope: StatementScope = StatementScope.UnknownScope,
    timestamp: Long = SystemUtil.syncedCurrentTimeMillis()
) : NotifiableSystemStatement(removalNotifications, text, scope, timestamp) {

    /**
     * Takes a timestamp without a scope and sets the scope to UnknownScope; timestamp sits where
     * the primary constructor puts scope.
     */
    constructor(
        removalNotifications: ArrayList<String>,
        text: String,
        timestamp: Long = SystemUtil.syncedCurrentTimeMillis()
    ) : this(removalNotifications, text, StatementScope.UnknownScope, timestamp)
}
