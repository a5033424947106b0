/*
 * An incoming element of type QuickRepliesElement that keeps a mutable list of quick reply
 * options. Only the statement's scope is passed on to the superclass, not the statement itself.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.QuickReplyOption

@Deprecated("Will be removed in future release")
/**
 * Chat element that holds quick reply options
 */
class QuickReplyChatElement(statement: ChatStatement,
                            val quickReplies: MutableList<QuickReplyOption>) :
        IncomingChatElement(type = QuickRepliesElement, scope = statement.scope)
