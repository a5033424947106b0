/*
 * Callback interface for chat updates: state changes, arriving or changed messages, typing
 * indicators, settings and attachment events. Every method has an empty default body, so an
 * implementer overrides only the ones it needs, and errors arrive through ErrorListener.
 */
package com.daldario.cloud.integration.core

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.ErrorListener
import com.daldario.cloud.integration.core.configuration.ChatSettings

interface ChatListener: ErrorListener {
    fun stateChanged(prevState: String, state: String, data: Any? = null ) {}
    fun messageArrived(chatStatement: ChatStatement) {}
    /**
     * Batch overload for several statements; its default does not forward to the single-statement
     * version.
     */
    fun messageArrived(chatStatements: List<ChatStatement>) {}
    fun messageChanged(id: String, message: ChatStatement? = null) {}
    fun messageStatusChanged(message: ChatStatement, status: Int) {}
    fun showTypingIndicator() {}
    fun hideTypingIndicator() {}
    fun onConfiguration( settings: ChatSettings) {}
    fun onAttachmentUploaded(id: String, fileName: String?, downloadUrl: String?) {}
    fun onAttachmentAdded(id: String, fileName: String?, fileData: ByteArray?) {}
    fun onAttachmentRefreshed(id: String, fileName: String?, downloadUrl: String?) {}
}
