package com.daldario.cloud.core.utils

import com.daldario.cloud.core.model.StatementScope

/**
 * An event passed from the chat handlers to their listener: a name, the scope it belongs to, optional data and an
 * optional action to run once the event was handled.
 */
open class Event @JvmOverloads constructor(
    val name: String,
    val scope: StatementScope = StatementScope.UnknownScope,
    open val data: Any? = null,
    val postEvent: (() -> Unit)? = null
) {
    constructor(name: String, data: Any?) : this(name, StatementScope.UnknownScope, data)

    override fun toString(): String = "Event[$name, scope:$scope, data:$data]"
}
