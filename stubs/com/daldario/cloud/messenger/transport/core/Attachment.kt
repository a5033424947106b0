// Stand-in for the chat vendor's messenger transport (not served by any registry): a file attached to a message.
package com.daldario.cloud.messenger.transport.core

data class Attachment(
    val id: String,
    val fileName: String? = null,
    val fileSizeInBytes: Int? = null,
    val state: State = State.Presigning
) {
    sealed class State {
        object Presigning : State()
        data class Sent(val downloadUrl: String) : State()
    }
}

class FileAttachmentProfile(
    val enabled: Boolean = false,
    val allowedFileTypes: List<String> = emptyList(),
    val blockedFileTypes: List<String> = emptyList(),
    val maxFileSizeKB: Long = 0L,
    val hasWildCard: Boolean = false
)
