/*
 * Converts a transport Message into a chat statement, picking the subclass from its events,
 * direction, type and attachments. Conversation autostart and disconnect events take precedence
 * over any content. Otherwise outbound messages become incoming statements, inbound messages
 * become outgoing statements, and any other direction becomes a system statement. Every statement
 * built here gets the async scope and the message id.
 */
package com.daldario.cloud.integration.utils

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.QuickReplyOption
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.model.SystemStatement
import com.daldario.cloud.integration.core.ConversationAutostartEventStatement
import com.daldario.cloud.integration.core.ConversationDisconnectEventStatement
import com.daldario.cloud.integration.core.IncomingAttachmentStatement
import com.daldario.cloud.integration.core.IncomingStatement
import com.daldario.cloud.integration.core.OutgoingAttachmentStatement
import com.daldario.cloud.integration.core.OutgoingStatement
import com.daldario.cloud.integration.core.QuickReplyIncomingStatement
import com.daldario.cloud.integration.messenger.attachment.DownloadStatus
import com.daldario.cloud.integration.messenger.attachment.DownloadableFile
import com.daldario.cloud.messenger.transport.core.Attachment
import com.daldario.cloud.messenger.transport.core.Message
import com.daldario.cloud.messenger.transport.core.events.Event

fun Message.toStatement(): ChatStatement {
    val agent = "agent"
    // Owner is a plain string compared below, and Outbound counts as the agent, so agent messages
    // map to Incoming types and user messages to Outgoing types.
    val owner = when (this.direction) {
        Message.Direction.Outbound -> agent // agent
        Message.Direction.Inbound -> "user"
        else -> "system"
    }
    // A missing timestamp becomes 0.
    val timestamp = this.timeStamp ?: 0L
    // Autostart is checked first, so a message carrying both events yields an autostart statement,
    // and its text and attachments are dropped.
    val statement = when {
        events.contains(Event.ConversationAutostart) -> ConversationAutostartEventStatement(timestamp, StatementScope.AsyncScope)
        events.contains(Event.ConversationDisconnect) -> ConversationDisconnectEventStatement(timestamp, StatementScope.AsyncScope)
        else -> {
            // Null and empty text both end up as "".
            val text = text?.let {
                if (it.isEmpty()) null else it
            } ?: ""

            val attachments = mutableListOf<DownloadableFile>()
            for (attachment in this.attachments.entries) {
                // Only attachments in the Sent state carry a download URL; all others get null,
                // and every file starts with download status NONE.
                val downloadUrl = (attachment.value.state as? Attachment.State.Sent)?.downloadUrl
                val file = DownloadableFile(
                    attachment.value.id,
                    attachment.value.fileName,
                    DownloadStatus.NONE,
                    downloadUrl,
                    attachment.value.fileSizeInBytes?.toInt()?.toLong()
                )
                attachments += file
            }

            // The quick reply type is checked before attachments, so a quick reply message
            // produces no attachment statement.
            if (owner == agent) {
                if (messageType == Message.Type.QuickReply) {
                    val quickReplies = quickReplies.map {
                        QuickReplyOption(it.text, it.payload, it.type)
                    }
                    QuickReplyIncomingStatement(text, timestamp, StatementScope.AsyncScope, quickReplies)
                } else if (attachments.isEmpty()) {
                    IncomingStatement(text, timestamp, StatementScope.AsyncScope)
                } else {
                    IncomingAttachmentStatement(text, timestamp, StatementScope.AsyncScope, attachments)
                }
            } else if (owner == "user") {
                if (messageType == Message.Type.QuickReply) {
                    // A user quick reply becomes plain text from its first option, e.g. options
                    // [Yes, No] give "Yes"; with no options the message text is used.
                    val value = if (quickReplies.isNotEmpty()) quickReplies[0].text else text
                    OutgoingStatement(value, timestamp, StatementScope.AsyncScope)
                } else if (attachments.isEmpty()) {
                    OutgoingStatement(text, timestamp, StatementScope.AsyncScope)
                } else {
                    OutgoingAttachmentStatement(
                        text,
                        timestamp = timestamp,
                        scope = StatementScope.AsyncScope,
                        attachments = attachments
                    )
                }
            } else {
                // System statements keep only the text and ignore any attachments.
                SystemStatement(text, timestamp, StatementScope.AsyncScope)
            }
        }
    }

    // Copies the transport message id onto the statement whichever branch built it.
    statement.sId = id
    return statement
}
