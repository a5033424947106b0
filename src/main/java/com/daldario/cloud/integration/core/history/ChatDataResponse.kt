package com.daldario.cloud.integration.core.history

import com.daldario.cloud.core.model.ChatStatement

/**
 * A response object for use with history request callbacks.
 *
 * @property statements A list of [ChatStatement]s sent by an agent or a customer.
 * @property hasMore A boolean value to indicate if there is more history data to paginate.
 */
@Deprecated("Will be removed in a future release")
data class ChatDataResponse(
    val statements: List<ChatStatement>,
    val hasMore: Boolean
) {
    /**
     * Only each statement's text is shown, prefixed by its zero-based index, e.g. "statement_0:hi,
     * ".
     */
    override fun toString(): String {
        val chatHistory = "ChatDataResponse(statements=["
        val statementsText = statements.mapIndexed { index, statement ->
            "statement_$index:${statement.text}, "
        }.joinToString()
        return "$chatHistory$statementsText], hasMore=$hasMore)"
    }
}
