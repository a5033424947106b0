/*
 * Turns a chat statement into the list element that displays it, chosen by the statement's runtime
 * type, with a local element as the fallback.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.DividedSystemStatement
import com.daldario.cloud.core.model.RemovableSystemStatement
import com.daldario.cloud.core.model.SystemStatement
import com.daldario.cloud.integration.core.IncomingAttachmentStatement
import com.daldario.cloud.integration.core.IncomingStatement
import com.daldario.cloud.integration.core.OutgoingAttachmentStatement
import com.daldario.cloud.integration.core.QuickReplyIncomingStatement

@Deprecated(message = "Will be removed in future release")
object ChatElementFactory {

    /**
     * Branches are tried top to bottom and the first matching type wins, so a statement that
     * matches several checks gets the earliest branch's element; the quick-reply branch passes a
     * new mutable list built from the statement's replies.
     */
    @JvmStatic
    fun create(statement: ChatStatement): ContentChatElement =
        when (statement) {
            is RemovableSystemStatement -> RemovableSystemElement(statement)
            is DividedSystemStatement -> DividedSystemChatElement(statement = statement)
            is SystemStatement -> SystemChatElement(statement = statement)
            is QuickReplyIncomingStatement -> QuickReplyChatElement(statement, statement.quickReplies.toMutableList())
            is IncomingAttachmentStatement -> IncomingAttachmentElement(statement)
            is IncomingStatement -> IncomingChatElement(statement = statement)
            is OutgoingAttachmentStatement -> OutgoingAttachmentElement(statement)
            else -> LocalChatElement(statement = statement)
        }
}
