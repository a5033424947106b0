package com.daldario.cloud.integration.messenger

import com.daldario.cloud.integration.core.ChatEngine
import com.daldario.cloud.integration.core.ChatListener

/**
 *  Interface for the Chat Integration Module, specialising each invocation with the corresponding [Account] `T`, providing default implementation.
 */
interface MessengerEngine : ChatEngine<MessengerAccount, ChatListener> {

    /**
     * Attaches a file to be sent with the message
     * This attachment is
     * - immediately uploaded via HTTP to the Daldario Cloud backend servers and then
     * - immediately sent via the socket connection.
     *
     * @param fileData Bytes of the file to upload.
     * @param fileName Name of the file to upload.
     */
    fun attachFile(
        fileData: ByteArray,
        fileName: String,
            uploadProgress: ((Float) -> Unit)? = null,
    ): Boolean

    /**
     * Removes a file from cache BEFORE it is sent to remote.
     * @param attachmentId The ID of the attachment a user decides to remove.
     */
    fun detachFile(attachmentId: String): Boolean


    /**
     * Load the settings before the [connect] in order to set the feature flags for the widget. Should be called once before [connect] and again after [logoutFromAuthenticatedSession].
     */
    fun clearConversationConnect()

    /**
     * Clear a conversation. Should be called in a valid [chatState]-> [State.Started], and after [connect] has set the settings object.
     */
    fun clearConversation()

    /**
     * Send a [ClearConversation] command with force flag=true, making sure chat state is active-> [State.Success]
     * @throws [IllegalStateException] is user try to clear conversation on invalid state.
     */
    fun simulateClearConversation()


    /**
     * Called to pass events during the session startup.
     * Will only be called once, after hitting the [State.Started] state via api [MessengerAPI.connect]
     *
     * @param customAttributes a map of string to string being the event `id` and corresponding `value`, representing custom attributes of a [Session]
     */
    fun updateCustomAttributes(customAttributes: Map<String, String>)

    /**
     * Sends a User typing event to the agent
     */
    fun sendUserTypingEvent()

    /**
     * Ask for a fresh S3 presigned URL for a file attachment, if the file URL is expire.
     * @param attachmentId The ID of the attachment whose URL should be refreshed.
     */
    fun refreshAttachmentUrl(attachmentId: String)

    /**
     * Terminates an authenticated session with the service
     */
    fun logoutFromAuthenticatedSession()
}
