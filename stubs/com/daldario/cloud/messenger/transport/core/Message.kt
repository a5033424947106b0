// Stand-in for the chat vendor's messenger transport (not served by any registry): one message of a conversation.
package com.daldario.cloud.messenger.transport.core

import com.daldario.cloud.messenger.transport.core.events.Event
import org.json.JSONObject

data class Message(
    val id: String,
    val direction: Direction = Direction.Inbound,
    val messageType: Type = Type.Text,
    val text: String? = null,
    val timeStamp: Long? = null,
    val events: List<Event> = emptyList(),
    val attachments: Map<String, Attachment> = emptyMap(),
    val quickReplies: List<ButtonResponse> = emptyList()
) {
    /** Inbound: from the user to the service; Outbound: from the agent to the user. */
    enum class Direction { Inbound, Outbound }

    enum class Type { Text, QuickReply, Event }

    data class ButtonResponse(val text: String, val payload: String, val type: String)

    companion object {
        /** Reads a message of the chat service: `{id, direction, type, text, timestamp, events, attachments, quickReplies}`. */
        fun fromJson(json: JSONObject): Message {
            val events = json.optJSONArray("events")?.let { array ->
                (0 until array.length()).mapNotNull { Event.of(array.getJSONObject(it).optString("eventType")) }
            } ?: emptyList()
            val attachments = json.optJSONArray("attachments")?.let { array ->
                (0 until array.length()).map { array.getJSONObject(it) }.associate {
                    val id = it.getString("id")
                    id to Attachment(
                        id, it.optString("fileName", null),
                        if (it.has("fileSize")) it.getInt("fileSize") else null,
                        it.optString("url", null)?.let { url -> Attachment.State.Sent(url) } ?: Attachment.State.Presigning
                    )
                }
            } ?: emptyMap()
            val quickReplies = json.optJSONArray("quickReplies")?.let { array ->
                (0 until array.length()).map { array.getJSONObject(it) }
                    .map { ButtonResponse(it.optString("text"), it.optString("payload"), it.optString("type", "QuickReply")) }
            } ?: emptyList()
            return Message(
                id = json.getString("id"),
                direction = if (json.optString("direction") == "Outbound") Direction.Outbound else Direction.Inbound,
                messageType = Type.values().firstOrNull { it.name == json.optString("type") } ?: Type.Text,
                text = json.optString("text", null),
                timeStamp = if (json.has("timestamp")) json.getLong("timestamp") else null,
                events = events,
                attachments = attachments,
                quickReplies = quickReplies
            )
        }
    }
}
