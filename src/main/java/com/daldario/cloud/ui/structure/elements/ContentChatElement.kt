/*
 * Wraps a ChatStatement as a chat element that also carries an integer status, and exposes both
 * through the StorableChatElement properties. Every constructor passes a type and a statement to
 * the superclass. The constructors that take a status then set currentStatus, which stays -1 in
 * all other cases. Scope reads and writes straight through to the wrapped statement. Text maps
 * onto content.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.SystemUtil

@Deprecated("Will be removed in future release")
open class ContentChatElement : ChatElement, StorableChatElement {

    // -1 marks an unknown status
    private var currentStatus: Int = -1

    constructor(type: Int) : super(type)

    constructor(type: Int, statement: ChatStatement) : super(type, statement)

    /**
     * A call with only type and statement resolves to the two-argument constructor above rather
     * than this one, and there the status also stays -1.
     */
    constructor(type: Int, statement: ChatStatement, status: Int = -1) : super(type, statement) {
        currentStatus = status
    }

    /**
     * Keeps the other element's statement and status but takes a new type.
     */
    constructor(type: Int, chatElement: ContentChatElement)
            : this(type,
        chatElement.chatStatement,
        chatElement.currentStatus)

    /**
     * Rebuilds an element from stored type, timestamp, scope and status. The text is not carried
     * over, so the result starts with empty content.
     */
    constructor(element: StorableChatElement)
            : this(type = element.type,
        statement = ChatStatement(text = "", timestamp = element.timestamp,
            scope = element.scope),
        status = element.status)

    @JvmOverloads
    constructor(type: Int,
                content: String = "",
                scope: StatementScope,
                timestamp: Long = SystemUtil.generateTimestamp(),
                status: Int = -1) : this(type,
                                         ChatStatement(content, timestamp, scope),
                                         status)

    override var scope: StatementScope
        get() = chatStatement.scope
        set(value) { chatStatement.scope = value }

    fun setStatus(status: Int) {
        currentStatus = status
    }

    fun status() : Int {
        return currentStatus
    }

    override val type: Int
        get() = elementType()
    override val timestamp: Long
        get() = timestamp()
    /**
     * Both this property and status() read currentStatus. After construction, setStatus is the
     * only thing that writes it.
     */
    override val status: Int
        get() = currentStatus
    override val id: String?
        get() = eId
    override val elemTimestamp: Long
        get() = timestamp()
    override val elemContent: String
        get() = content
    override val elemScope: StatementScope
        get() = scope
    override val elemType: Int
        get() = super.elemType
    override var text: String
        get() = content
        set(value) {
            content = value
        }
}
