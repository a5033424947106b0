package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope

/**
 * An element received from the agent; its type defaults to [ChatElement.IncomingElement].
 */
open class IncomingChatElement : ContentChatElement, IncomingElementModel {

    constructor(type: Int = IncomingElement, statement: ChatStatement) : super(type, statement)

    constructor(type: Int = IncomingElement, scope: StatementScope) : super(type, scope = scope)
}
