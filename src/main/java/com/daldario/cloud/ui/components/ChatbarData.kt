/*
 * Holds optional chat bar values and callbacks, merging partial updates into an existing instance.
 */
package com.daldario.cloud.ui.components

import android.graphics.drawable.Drawable

@Deprecated("Will be removed in a future release")
class ChatbarData {
    var agentText: String? = null
    var agentDrawable: Drawable? = null
    var agentImageUrl: String? = null
    var endChatText: String? = null
    var onEndChat: (() -> Unit)? = null
    var onUserTranscript: (() -> Unit)? = null

    /**
     * Copies only the non-null fields of data; a null in data keeps the current value, so merge
     * can't clear a field.
     */
    fun merge(data: ChatbarData) {
        data.agentText?.let { agentText = it }
        data.agentDrawable?.let { agentDrawable = it }
        data.agentImageUrl?.let { agentImageUrl = it }
        data.endChatText?.let { endChatText = it }
        data.onEndChat?.let { onEndChat = it }
        data.onUserTranscript?.let { onUserTranscript = it }
    }
}
