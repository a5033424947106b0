/*
 * MessengerSettings adds language choices, file attachment settings, a UI config object and
 * nullable feature flags to ChatSettings. isEnabled maps the known feature names to these values
 * and falls back to the caller's globalFlag when a flag is null. Names it does not know are passed
 * on to the parent class.
 */
package com.daldario.cloud.integration.messenger

import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.messenger.transport.core.FileAttachmentProfile

class MessengerSettings : ChatSettings() {
    var defaultLanguage: String? = null
    var languages: List<String>? = null
    var activeLanguage: String? = null
    /**
     * Replaced as a whole by setFileAttachmentProfile and starts as a default
     * FileAttachmentSettings.
     */
    var fileAttachment: FileAttachmentSettings = FileAttachmentSettings()
    override var uiSettings: Any? = MessengerUIConfig()
    /**
     * Null means unset, and isEnabled then falls back to the caller's globalFlag.
     */
    internal var conversationAutoStartEnabled: Boolean? = null
    /**
     * This and the three flags below follow the same null rule in isEnabled.
     */
    internal var clearConversationEnabled: Boolean? = null
    internal var authenticationEnabled: Boolean? = null
    internal var userTypingIndicatorEnabled: Boolean? = null
    internal var agentTypingIndicatorEnabled: Boolean? = null

    /**
     * The upload flags come from fileAttachment and ignore globalFlag. Unknown names go to
     * ChatSettings.
     */
    override fun isEnabled(name: String, globalFlag: Boolean?, flagIsFinal: Any?): Boolean? {
        // For example, with clearConversationEnabled null and globalFlag false,
        // "ClearConversation" gives false, but once it is set to true it gives true whatever
        // globalFlag is.
        return when(name) {
            "ConversationAutostart" -> conversationAutoStartEnabled ?: globalFlag
            "UploadMedia" -> fileAttachment.hasUploadMediaEnabled()
            "ClearConversation" -> clearConversationEnabled ?: globalFlag
            "Authentication" -> authenticationEnabled ?: globalFlag
            "UserTypingIndicator" -> userTypingIndicatorEnabled ?: globalFlag
            "AgentTypingIndicator" -> agentTypingIndicatorEnabled ?: globalFlag
            "UploadFile" -> fileAttachment.hasUploadFileEnabled()
            else -> super.isEnabled(name, globalFlag, flagIsFinal)
        }
    }

    fun setFileAttachmentProfile(fileAttachmentProfile: FileAttachmentProfile?) {
        // A null profile leaves the current fileAttachment unchanged.
        fileAttachmentProfile ?: return
        fileAttachment = FileAttachmentSettings(fileAttachmentProfile)
    }

}
