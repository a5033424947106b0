/*
 * A content element for outgoing messages, with type OutgoingElement and status -1 by default. The
 * text constructor wraps its content in an OutgoingStatement rather than a plain ChatStatement,
 * and uses UnknownScope and a newly generated timestamp as defaults.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.SystemUtil
import com.daldario.cloud.integration.core.OutgoingStatement

@Deprecated("Will be removed in future release")
open class LocalChatElement : ContentChatElement, OutgoingElementModel {

    constructor(type: Int = OutgoingElement,
                statement: ChatStatement,
                status: Int = -1) :
            super(type, statement, status)

    @JvmOverloads
    constructor(content: String,
                scope: StatementScope = StatementScope.UnknownScope,
                timestamp: Long = SystemUtil.generateTimestamp(),
                status: Int = -1,
                elementType: Int = OutgoingElement)
            : this(type = elementType,
        statement = OutgoingStatement(text = content, timestamp = timestamp, scope = scope),
        status = status)


    override val elemType: Int
        get() = super.elemType
}
