package com.daldario.cloud.integration.core

import com.daldario.cloud.core.model.QuickReplyOption
import com.daldario.cloud.core.model.StatementScope

/**
 * Statement that is enclosed from an IncomingStatement if the statement contains quick replies object.
 *
 * @param text Text on quick-reply cards.
 * @param timestamp
 * @param scope Whether the statement is publicly broadcast to other customers in a group chat or privately shared only with this customer.
 * @param quickReplies A list of quick-reply objects for one rich content.
 */
class QuickReplyIncomingStatement @Deprecated("Will be removed in a future release")
/**
 * This constructor is internal, so code outside the module can build these statements only through
 * the constructor below.
 */
internal constructor(
    text: String,
    timestamp: Long,
    scope: StatementScope,
    val quickReplies: List<QuickReplyOption>
) :
    IncomingStatement(text, timestamp, scope) {

    /**
     * Statements made through this constructor always get UnknownScope.
     */
    constructor(text: String, timestamp: Long, quickReplies: List<QuickReplyOption>) :
            this(text, timestamp, StatementScope.UnknownScope, quickReplies)
}
