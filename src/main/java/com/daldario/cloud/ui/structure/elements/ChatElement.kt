package com.daldario.cloud.ui.structure.elements

import androidx.annotation.IntDef
import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import kotlin.math.absoluteValue

/**
 * Base class for Chat adapter elements. It allows delegate it's data methods to [ChatStatement]
 *
 * @param type The type of element expressed as one of the members of [ChatElement.Companion.ChatElementType]
 * field that represents data (items) to display on the specific ChatAdapter position
 * @param scope This flag sets [StatementScope] of the element. Used to decide what modifications could be applied to the element
 */
@Deprecated(message = "Will be removed in a future release")
abstract class ChatElement(type: Int, scope: StatementScope = StatementScope.UnknownScope) : ElementModel {

    /**
     * Represents data object of ChatElement
     */
    var chatStatement: ChatStatement = ChatStatement.getEmpty()

    /**
     * Used to check if this chat element can be intercepted and feedback elements should be rendered - default is 'true'
     */
    internal var interceptable: Boolean = true

    /**
     * Holds UndefinedElement only until init assigns the constructor argument.
     */
    private var type: Int = UndefinedElement

    /**
     * This field can be set for a lifetime of the [ChatElement].
     */
    open var scope: StatementScope = StatementScope.UnknownScope

    /**
     * Delegates with the default scope, so init first sets UnknownScope. Content and timestamp go
     * into the current chatStatement, and scope is assigned last.
     */
    constructor(type: Int, content: String, scope: StatementScope, timestamp: Long) : this(type) {
        this.content = content
        setTimestamp(timestamp)
        this.scope = scope
    }

    /**
     * Scope stays UnknownScope here; only the statement is replaced.
     */
    constructor(type: Int, statement: ChatStatement) : this(type) {
        this.chatStatement = statement
    }

    /**
     * Runs after the property initializers, so the constructor arguments win over the defaults
     * above.
     */
    init {
        this.type = type
        this.scope = scope
    }

    /**
     * Reads and writes the id of the current chatStatement, so replacing chatStatement changes the
     * id.
     */
    open var eId: String
        get() = chatStatement.sId
        set(value) {
            chatStatement.sId = value
        }

    fun timestamp(): Long = chatStatement.timestamp

    fun setTimestamp(value: Long) {
        chatStatement.timestamp = value
    }

    fun setType(type: Int) {
        this.type = type
    }

    fun elementType() = type

    /**
     * Returns a value of the element which consist of the element type and it's [StatementScope] as a raw symbol
     */
    fun elementValue() = calcElementValue()

    open var content: String
        get() = chatStatement.text
        set(value) {
            chatStatement.text = value
        }

    /**
     * Uses the same field as content, so writing either one changes both.
     */
    open var text: String
        get() = chatStatement.text
        set(value) {
            chatStatement.text = value
        }

    /**
     * Storable elements are removable only until their storage is ready; all others are removable.
     */
    open fun isRemovable(): Boolean {
        return when (this) {
            is StorableChatElement -> !isStorageReady()
            else -> true
        }
    }

    override val elemTimestamp: Long
        get() = timestamp()

    override val elemContent: String
        get() = content

    override val elemScope: StatementScope
        get() = scope

    override val elemType: Int
        get() = type

    companion object {

        /**
         * Packs type and scope into one Int, e.g. type 13 with scope ordinal 2 gives 1302.
         */
        fun ChatElement.calcElementValue() = elementType() * 100 + scope.ordinal

        @JvmStatic
        fun valueToType(elementValue: Int) = elementValue.div(100)

        @JvmStatic
        fun valueToScope(elementValue: Int) = StatementScope.entries.getOrElse(elementValue.absoluteValue % 10) { StatementScope.UnknownScope }

        internal fun <T : ChatStatement> T.toElement(): ContentChatElement = ChatElementFactory.create(this)

        @IntDef(UndefinedElement, DatestampElement, OutgoingElement, IncomingElement,
            SystemMessageElement, QuickOptionsElement, DividedSystemMessageElement, RemovableSystemMessageElement,
            IncomingImageAttachmentElement, IncomingVideoAttachmentElement, IncomingFileAttachmentElement,
            QuickRepliesElement, OutgoingImageAttachmentElement, OutgoingVideoAttachmentElement, OutgoingFileAttachmentElement)
        /**
         * With SOURCE retention this is a lint check only and does nothing at runtime.
         */
        @Retention(AnnotationRetention.SOURCE)
        @Target(AnnotationTarget.TYPE, AnnotationTarget.TYPE_PARAMETER, AnnotationTarget.VALUE_PARAMETER,
            AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
        annotation class ChatElementType

        const val UndefinedElement = -1
        const val DatestampElement = 0
        const val OutgoingElement = 1
        const val IncomingElement = 2
        const val SystemMessageElement = 4
        const val QuickOptionsElement = 6
        const val DividedSystemMessageElement = 7
        const val RemovableSystemMessageElement = 8
        const val IncomingImageAttachmentElement = 10
        const val IncomingVideoAttachmentElement = 11
        const val IncomingFileAttachmentElement = 12
        const val QuickRepliesElement = 13
        const val OutgoingImageAttachmentElement = 14
        const val OutgoingVideoAttachmentElement = 15
        const val OutgoingFileAttachmentElement = 16
    }
}
