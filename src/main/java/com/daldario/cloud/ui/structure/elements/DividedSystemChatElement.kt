/*
 * A system chat element whose type defaults to DividedSystemMessageElement. The second constructor
 * builds a ChatStatement from the text, scope and timestamp, with the timestamp defaulting to a
 * new SystemUtil.generateTimestamp() value.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.SystemUtil

@Deprecated("Will be removed in future release")
open class DividedSystemChatElement : SystemChatElement {

    constructor(type: Int = DividedSystemMessageElement,
                statement: ChatStatement) : super(type, statement)

    constructor(content: String, scope: StatementScope,
                timestamp: Long = SystemUtil.generateTimestamp())
            : this(statement = ChatStatement(
        text = content, scope = scope, timestamp = timestamp))

}
