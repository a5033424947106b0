/*
 * Lists translation keys as enum constants, grouped by blank lines into conversation prompts,
 * ending and resuming, attachments and media types, delivery states, accessibility prefixes and
 * the camera-permission dialog.
 */
package com.daldario.cloud.integration.messenger.translations

/**
 * Enumerates the keys for translations used in the application.
 */
enum class TranslationsKeys {

    startConversationMessage,
    conversationStartedMessage,
    inputMessagePlaceholder,

    conversationRecoveryFailure,
    conversationHasEnded,
    startNewConversation,

    conversationHasResumed,
    startNew,
    resumeConversation,

    startNewConversationError,

    attachPhoto,
    attachVideo,
    attachMedia,
    attachFile,

    attachButton,
    attachMediaButton,
    attachError,

    image,
    audio,
    video,
    document,
    file,

    attaching,
    attached,
    removeFile,

    retryDownload,

    cancel,
    settings,
    preparing,
    send,

    pending,
    sent,
    delivered,
    deliveryError,

    scrollToTheBottom,

    agentMessageAccessibilityPrefix,
    userMessageAccessibilityPrefix,

    typingIndicator,

    /**
     * Title and body belong to the same dialog.
     */
    cameraPermissionsDialogTitle,
    cameraPermissionsDialogBody,
}
