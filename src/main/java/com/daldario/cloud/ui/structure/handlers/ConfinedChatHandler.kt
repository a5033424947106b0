/*
 * The lifecycle and messaging contract, extending EnalabilityValidator. It covers start,
 * reconnect, end, logout, clear, post and upload operations, and exposes isLiveChat, scope and
 * isActive as properties. Most operations have empty defaults, but reconnectChat,
 * updateCustomAttributes and the three properties must be implemented.
 */
package com.daldario.cloud.ui.structure.handlers

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.UploadResult
import com.daldario.cloud.integration.core.configuration.EnalabilityValidator
import com.daldario.cloud.integration.utils.FileUploadInfo

interface ConfinedChatHandler : EnalabilityValidator {
    fun destruct() {}
    fun startChat(accountInfo: AccountInfo) {}
    fun reconnectChat()
    fun updateCustomAttributes(customAttributes: Map<String, String>)
    fun endChat(forceClose : Boolean = false) {}
    fun logoutFromAuthenticatedSession() {}
    val isLiveChat: Boolean
    @Deprecated("Will be removed in a future release")
    val scope: StatementScope
    val isActive: Boolean
    // posts the message to the chat
    @Deprecated("Will be removed in a future release")
    fun post(message: ChatStatement) {}

    fun clearConversation() {}

    // uploads data to the chat
    @Deprecated("Will be removed in a future release")
    fun uploadFile(uploadInfo: FileUploadInfo, uploadCompletion: ((UploadResult)->Unit)?=null) {}
}
