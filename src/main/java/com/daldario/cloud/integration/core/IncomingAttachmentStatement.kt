/*
 * Incoming statement that also carries downloadable attachments, an empty list by default.
 * @JvmOverloads lets Java callers leave out trailing arguments.
 */
package com.daldario.cloud.integration.core

import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.SystemUtil
import com.daldario.cloud.integration.messenger.attachment.DownloadableFile

open class IncomingAttachmentStatement @Deprecated("Will be removed in a future release") @JvmOverloads constructor(
    text: String,
    timestamp: Long = SystemUtil.generateTimestamp(),
    scope: StatementScope = StatementScope.UnknownScope,
    override val attachments: List<DownloadableFile> = emptyList()
) : IncomingStatement(text, timestamp, scope), AttachmentStatement {
    /**
     * Lets callers pass attachments without a scope; it fills in StatementScope.UnknownScope and
     * calls the primary constructor.
     */
    constructor(text: String, timestamp: Long = SystemUtil.generateTimestamp(), attachments: List<DownloadableFile> = emptyList()) : this(text, timestamp, StatementScope.UnknownScope, attachments )
}
