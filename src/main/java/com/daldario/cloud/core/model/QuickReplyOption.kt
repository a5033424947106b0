package com.daldario.cloud.core.model

/**
 * One quick-reply choice offered by the agent: the text shown, the payload sent back when chosen and its type.
 */
class QuickReplyOption(val text: String, val payload: String, val type: String) {
    override fun toString(): String = "QuickReplyOption[$text, $payload, $type]"
}
