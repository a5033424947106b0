/*
 * A LocalChatElement tagged as SystemMessageElementModel, whose type defaults to
 * SystemMessageElement. The secondary constructor wraps content, scope and a timestamp (generated
 * by default) in a ChatStatement, and keeps that default type.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.SystemUtil

@Deprecated("Will be removed in future release")
open class SystemChatElement(
    type: Int = SystemMessageElement, statement: ChatStatement
) : LocalChatElement(type, statement), SystemMessageElementModel {

    constructor(
        content: String, scope: StatementScope, timestamp: Long = SystemUtil.generateTimestamp()
    ) : this(statement = ChatStatement(content, timestamp, scope))

}
