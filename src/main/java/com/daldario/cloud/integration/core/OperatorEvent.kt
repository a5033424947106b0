/*
 * Event named "operator" that carries an action string, with an optional scope and data.
 */
package com.daldario.cloud.integration.core

import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.Event

@Deprecated("Will be removed in a future release")
class OperatorEvent( val action: String, scope: StatementScope = StatementScope.UnknownScope, data: Any? = null ) : Event("operator", scope, data ) {
    /**
     * Action value sent when the operator is typing.
     */
    companion object {
        const val OperatorTyping = "operator_typing"
    }
}
