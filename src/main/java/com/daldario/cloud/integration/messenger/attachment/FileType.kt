package com.daldario.cloud.integration.messenger.attachment

/**
 * Kinds of attached files.
 */
enum class FileType {
    IMAGE,
    AUDIO,
    VIDEO,
    PDF,
    DOCUMENT,
    OTHER
}
