/*
 * Declares the contract for loading a language's user-facing strings, and the object tree a
 * translations JSON document is read into through Gson's SerializedName mapping. A caller passes
 * load a language, an optional fallback and a domain, and gets back one TranslationsResponse. That
 * response holds the language tag and four groups of strings, each group starting as an empty
 * instance rather than null. Every string is nullable and stays null when its key is missing.
 */
package com.daldario.cloud.integration.messenger.translations

import com.google.gson.annotations.SerializedName

@Deprecated(message = "Will be removed in a future release")
interface TranslationsRepository {

    /**
     * fallbackLanguage defaults to defaultLanguage, and an override inherits that default, so
     * calls made through the implementation get it too. Because domain has no default and comes
     * after it, a caller that wants the default fallback must pass domain by name, e.g.
     * load("fr-fr", domain = null).
     */
    suspend fun load(
        language: String,
        fallbackLanguage: String? = defaultLanguage,
        domain: String?
    ): TranslationsResponse

    companion object {
        /**
         * Hyphenated tag used only as the default fallback language; it is separate from the
         * underscore-named bundled file the implementation reads last.
         */
        const val defaultLanguage = "en-us"
    }

    /**
     * Root of the parsed document, which Gson fills by JSON key. A document that omits a whole
     * group still yields a usable object whose strings in that group are all null.
     */
    class TranslationsResponse {
        // ==== [language] ==================================================================================================
        @SerializedName("language")
        var language: String? = null

        // ==== [conversations] =============================================================================================
        @SerializedName("conversations")
        var conversations: Conversations = Conversations()

        // ==== [attachments] ===============================================================================================
        @SerializedName("attachments")
        var attachments: Attachments = Attachments()

        // ==== [commons] ===================================================================================================
        @SerializedName("commons")
        var commons: Commons = Commons()

        // ==== [permissions] ===============================================================================================
        @SerializedName("permissions")
        var permissions: Permissions = Permissions()
    }

    // ==== [conversations] =============================================================================================
    class Conversations {
        /**
         * Each field here, as in the other groups, maps the JSON key of the same name to a
         * nullable string that stays null when the key is absent, so every reader needs its own
         * default text.
         */
        @SerializedName("conversationHasEnded")
        var conversationHasEnded: String? = null

        @SerializedName("conversationHasResumed")
        var conversationHasResumed: String? = null

        @SerializedName("conversationRecoveryFailure")
        var conversationRecoveryFailure: String? = null

        @SerializedName("conversationStartedMessage")
        var conversationStartedMessage: String? = null

        @SerializedName("inputMessagePlaceholder")
        var inputMessagePlaceholder: String? = null

        @SerializedName("resumeConversation")
        var resumeConversation: String? = null

        @SerializedName("startConversationMessage")
        var startConversationMessage: String? = null

        @SerializedName("startNew")
        var startNew: String? = null

        @SerializedName("startNewConversation")
        var startNewConversation: String? = null

        @SerializedName("startNewConversationError")
        var startNewConversationError: String? = null
    }

    // ==== [attachments] ===============================================================================================
    class Attachments {
        @SerializedName("attachError")
        var attachError: String? = null

        @SerializedName("attachPhoto")
        var attachPhoto: String? = null

        @SerializedName("attachVideo")
        var attachVideo: String? = null

        @SerializedName("attachFile")
        var attachFile: String? = null

        @SerializedName("attachMediaButton")
        var attachMediaButton: String? = null

        @SerializedName("attachMedia")
        var attachMedia: String? = null

        @SerializedName("attaching")
        var attaching: String? = null

        @SerializedName("attached")
        var attached: String? = null

        @SerializedName("removeFile")
        var removeFile: String? = null

        @SerializedName("attachButton")
        var attachButton: String? = null

        @SerializedName("retryDownload")
        var retryDownload: String? = null

        @SerializedName("image")
        var image: String? = null

        @SerializedName("video")
        var video: String? = null

        @SerializedName("document")
        var document: String? = null

        @SerializedName("audio")
        var audio: String? = null

        @SerializedName("file")
        var file: String? = null
    }

    // ==== [commons] ===================================================================================================
    class Commons {
        /**
         * Keys are matched exactly as spelled, so a renamed JSON key silently leaves its field
         * null.
         */
        @SerializedName("cancel")
        var cancel: String? = null

        @SerializedName("preparing")
        var preparing: String? = null

        @SerializedName("send")
        var send: String? = null

        @SerializedName("settings")
        var settings: String? = null

        @SerializedName("typingIndicator")
        var typingIndicator: String? = null

        @SerializedName("scrollToTheBottom")
        var scrollToTheBottom: String? = null

        @SerializedName("sent")
        var sent: String? = null

        @SerializedName("delivered")
        var delivered: String? = null

        @SerializedName("pending")
        var pending: String? = null

        @SerializedName("deliveryError")
        var deliveryError: String? = null

        @SerializedName("agentMessageAccessibilityPrefix")
        var agentMessageAccessibilityPrefix: String? = null

        @SerializedName("userMessageAccessibilityPrefix")
        var userMessageAccessibilityPrefix: String? = null
    }

    // ==== [permissions] ===============================================================================================
    class Permissions {
        /**
         * Only two keys are mapped in this group; Gson ignores any other permission keys because
         * no field names them.
         */
        @SerializedName("cameraPermissionsDialogBody")
        var cameraPermissionsDialogBody: String? = null

        @SerializedName("cameraPermissionsDialogTitle")
        var cameraPermissionsDialogTitle: String? = null
    }
}
