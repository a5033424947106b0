package com.daldario.cloud.integration.core

import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.SystemUtil
import com.daldario.cloud.integration.messenger.attachment.DownloadableFile

/**
 * OutgoingAttachmentStatement contains a list of the attachments that are sent by the customer, including
 * any additional text and the producer of the statement.
 */
open class OutgoingAttachmentStatement : OutgoingStatement, AttachmentStatement {

    /**
     * List of DownloadableFile objects.
     */
    override val attachments: List<DownloadableFile>

    /**
     * Constructor
     *
     * @param text The text in a chat message
     * @param producedBy The producer of the statement
     * @param timestamp Timestamp for the chat
     * @param attachments List of attachments linked to the chat
     */
    constructor(
        text: String, producedBy: String? = null,
        timestamp: Long = SystemUtil.generateTimestamp(),
        attachments: List<DownloadableFile> = listOf()
    ) : this(text, producedBy, timestamp, StatementScope.UnknownScope, attachments)

    /**
     * Constructor
     * @param text The text in a chat message
     * @param producedBy The producer of the statement
     * @param timestamp Timestamp for the chat
     * @param scope Scope of the chat statement
     * @param attachments List of attachments linked to the chat
     */
    @Deprecated("Will be removed in a future release")
    @JvmOverloads
    constructor(
        text: String,
        producedBy: String? = null,
        timestamp: Long = SystemUtil.generateTimestamp(),
        scope: StatementScope = StatementScope.UnknownScope,
        attachments: List<DownloadableFile> = listOf()
    ) : super(text, timestamp, scope, producedBy) {
        // Both constructors end up here, since the first one delegates with UnknownScope. Every
        // instance therefore gets its attachments from this line. When no list is passed,
        // attachments is an empty list, never null.
        this.attachments = attachments
    }
}
