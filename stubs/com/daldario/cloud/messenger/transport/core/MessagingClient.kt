// Stand-in for the chat vendor's messenger transport (not served by any registry): a websocket session with the chat service.
package com.daldario.cloud.messenger.transport.core

import com.daldario.cloud.messenger.transport.util.Vault
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * One conversation over a websocket: configures the session with the deployment and the token kept in the vault,
 * sends the user's messages and typing, fetches the history page by page and reports what the service sends.
 * The service's frames are JSON objects with a "type": SessionResponse, Message, Typing, History or Error.
 */
class MessagingClient internal constructor(
    private val configuration: Configuration,
    private val vault: Vault,
    private val http: OkHttpClient
) {
    sealed class State {
        object Idle : State()
        object Connecting : State()
        object Connected : State()
        data class Configured(val connected: Boolean, val newSession: Boolean) : State()
        object Closing : State()
        data class Closed(val code: Int, val reason: String) : State()
        data class Error(val code: ErrorCode, val message: String?) : State()
    }

    sealed class MessageEvent {
        data class MessageInserted(val message: Message) : MessageEvent()
        data class HistoryFetched(val messages: List<Message>, val startOfConversation: Boolean) : MessageEvent()
        data class AgentTyping(val durationMs: Long) : MessageEvent()
    }

    @Volatile
    var currentState: State = State.Idle
        private set(value) {
            field = value
            stateChangedListener?.invoke(value)
        }

    var stateChangedListener: ((State) -> Unit)? = null
    var messageListener: ((MessageEvent) -> Unit)? = null

    private var socket: WebSocket? = null

    /** Messages of the conversation fetched so far (newest first) and the next history page to ask for. */
    private val conversation = mutableListOf<Message>()
    private var nextPage = 1

    /** The session token: kept in the vault, so that a new connection resumes the same conversation. */
    val token: String
        get() = vault.fetch(vault.keys.tokenKey) ?: UUID.randomUUID().toString().also { vault.store(vault.keys.tokenKey, it) }

    fun connect() {
        if (socket != null) return
        currentState = State.Connecting
        socket = http.newWebSocket(Request.Builder().url(configuration.webSocketUrl).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                currentState = State.Connected
                send(JSONObject().put("action", "configureSession").put("deploymentId", configuration.deploymentId))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                receive(JSONObject(text))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                socket = null
                currentState = State.Closed(code, reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                socket = null
                currentState = State.Error(ErrorCode.WebsocketError, t.message ?: t.javaClass.simpleName)
            }
        })
    }

    private fun receive(frame: JSONObject) {
        when (frame.optString("type")) {
            "SessionResponse" -> currentState = State.Configured(connected = true, newSession = frame.optBoolean("newSession"))
            "Message" -> {
                val message = Message.fromJson(frame.getJSONObject("message"))
                synchronized(conversation) { conversation.add(0, message) }
                messageListener?.invoke(MessageEvent.MessageInserted(message))
            }
            "Typing" -> messageListener?.invoke(MessageEvent.AgentTyping(frame.optLong("durationMs", 5000)))
            "History" -> {
                val array: JSONArray = frame.getJSONArray("messages")
                val page = (0 until array.length()).map { Message.fromJson(array.getJSONObject(it)) }
                synchronized(conversation) {
                    conversation.addAll(page.filter { message -> conversation.none { it.id == message.id } })
                }
                nextPage++
                messageListener?.invoke(MessageEvent.HistoryFetched(page, !frame.optBoolean("hasMore")))
            }
            "Error" -> currentState = State.Error(ErrorCode.of(frame.optInt("code")), frame.optString("message"))
        }
    }

    private fun send(frame: JSONObject): Boolean {
        val open = socket ?: return false
        return open.send(frame.put("token", token).toString())
    }

    /**
     * Sends the user's text; the service answers with the message itself (Inbound, same [id]) and the agent's reply.
     */
    fun sendMessage(id: String, text: String, customAttributes: Map<String, String> = emptyMap()): Boolean =
        send(
            JSONObject().put("action", "onMessage").put(
                "message",
                JSONObject().put("id", id).put("type", "Text").put("text", text)
                    .put("channel", JSONObject().put("metadata", JSONObject().put("customAttributes", JSONObject(customAttributes))))
            )
        )

    fun indicateTyping(): Boolean = send(JSONObject().put("action", "onTyping"))

    /** Asks for the next (older) page of the conversation; the answer comes as [MessageEvent.HistoryFetched]. */
    fun fetchNextPage(): Boolean = send(JSONObject().put("action", "getHistory").put("pageNumber", nextPage).put("pageSize", PAGE_SIZE))

    /** Forgets the fetched conversation, so that the next page asked for is the latest one. */
    fun invalidateConversationCache() {
        synchronized(conversation) { conversation.clear() }
        nextPage = 1
    }

    fun disconnect() {
        val open = socket ?: return
        currentState = State.Closing
        open.close(1000, "The user closed the connection")
    }

    companion object {
        const val PAGE_SIZE = 25
    }
}
