package com.daldario.cloud.integration.core

import com.daldario.cloud.core.model.ChatStatement

/**
 * A chat engine for accounts of type [A], reporting to a listener of type [L]: it is given its account, started,
 * posts the user's statements and ends.
 */
interface ChatEngine<A : AccountInfo, L : ChatListener> {
    var account: A?
    var listener: L?

    /**
     * Starts (or resumes) the chat session of [account].
     */
    fun start()

    /**
     * Ends the chat session; [forceClose] also releases what the session holds.
     */
    fun end(forceClose: Boolean = false)

    /**
     * Posts a statement of the user to the chat.
     */
    fun post(statement: ChatStatement)

    /**
     * True while a session is started.
     */
    val isActive: Boolean
}
