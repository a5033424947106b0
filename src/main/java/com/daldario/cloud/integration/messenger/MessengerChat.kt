/*
 * Control runs start, then the load strategy, then connect, and the client's Configured state
 * moves the chat to Started and sends the first history request. The client's callbacks feed
 * onClientState and onClientEvent, and these route inserted messages and fetched history to the
 * listener. chatState, settings, client, chatDataRequest and the two jobs are state shared by all
 * of these paths. A history request pauses the outgoing queue while a job fetches a page and waits
 * out the timeout. Either the history callback or the failure path clears the request and resumes
 * the queue. client exists only after connect has run, so every member that touches it needs a
 * prior start.
 */
package com.daldario.cloud.integration.messenger

import android.content.Context
import android.util.Log
import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.utils.ErrorException
import com.daldario.cloud.core.utils.IOScope
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.runMain
import com.daldario.cloud.integration.core.ChatListener
import com.daldario.cloud.integration.core.StateEvent
import com.daldario.cloud.integration.core.configuration.ConfigurationLoadStrategy
import com.daldario.cloud.integration.core.history.ChatDataProducer
import com.daldario.cloud.integration.core.history.ChatDataRequest
import com.daldario.cloud.integration.core.history.ChatDataResponse
import com.daldario.cloud.integration.utils.toStatement
import com.daldario.cloud.messenger.transport.core.Message
import com.daldario.cloud.messenger.transport.core.MessagingClient
import com.daldario.cloud.messenger.transport.core.MessengerTransportSDK
import com.daldario.cloud.messenger.transport.util.DefaultVault
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * The messenger chat engine: loads the deployment's settings, connects a session through the transport's messaging
 * client, sends the user's statements through the [MessagesQueue] (one at a time, each confirmed by the service's
 * echo within the queue's expiration time), and reports the agent's messages, typing, history and state changes to
 * its [ChatListener] on the main thread.
 */
class MessengerChat(context: Context) : MessengerEngine, ChatDataProducer {

    private val appContext: Context = context.applicationContext

    override var account: MessengerAccount? = null
    override var listener: ChatListener? = null

    /**
     * Loads the settings before each connection; replaceable.
     */
    var loadStrategy: ConfigurationLoadStrategy = DefaultMessengerLoadStrategy()

    internal lateinit var client: MessagingClient

    /**
     * Stays null until a load succeeds, and clearConversationConnect drops it again. Flags are
     * compared with == true, so with no settings every feature counts as off, even those whose
     * default is true.
     */
    private var settings: MessengerSettings? = null

    private val scope = IOScope()

    /**
     * The state of the chat, one of [StateEvent]'s states; each change is reported to the listener.
     */
    internal var chatState: String = StateEvent.Idle
        private set

    /**
     * True once the history reached the start of the conversation.
     */
    internal var fetchedChatStart = false

    /**
     * How long a history request may take before it fails by [ChatDataRequest.RequestStatus.Timeout].
     */
    internal var chatDataRequestTimeout = 20_000L

    private var chatDataRequest: ChatDataRequest? = null
    private var historyJob: Job? = null
    private var startJob: Job? = null

    /**
     * The callbacks are wired at construction, so every message the queue releases or fails is
     * handled by this chat.
     */
    private val messagesQueue = MessagesQueue().also {
        it.onMessageReady = MessengerChatMessagesQueueReference(this)
        it.onMessageFailure = { message -> onMessageFailure(message) }
    }

    override val isActive: Boolean
        get() = chatState == StateEvent.Started

    /**
     * Reports the previous and the new state together, so the listener sees each transition. For
     * example, Connecting to Started carries the session data.
     */
    private fun setState(state: String, data: Any? = null) {
        val previous = chatState
        chatState = state
        Log.d(TAG, "state: $previous -> $state")
        listener?.runMain { it.stateChanged(previous, state, data) }
    }

    private fun reportError(error: NRError) {
        Log.e(TAG, "error: $error")
        listener?.runMain { it.onError(error) }
    }

    /**
     * A second start while preparing, connecting or started does nothing. From Idle, Ended,
     * Disconnected or Unavailable it starts over.
     */
    override fun start() {
        val account = account ?: return reportError(NRError("client_error", "A MessengerAccount is needed to start"))
        if (chatState == StateEvent.Preparing || chatState == StateEvent.Connecting || chatState == StateEvent.Started) return
        setState(StateEvent.Preparing)
        startJob = scope.launch {
            val result = loadStrategy.load(account)
            // If end() cancelled startJob while the load ran, this throws, so the state no longer
            // changes after the chat was ended.
            ensureActive()
            val loaded = result.getOrNull() as? MessengerSettings
            if (loaded == null) {
                val exception = result.exceptionOrNull()
                setState(StateEvent.Unavailable)
                // An ErrorException keeps its own NRError. Any other failure is wrapped as
                // configuration_error. A success that is not MessengerSettings has no exception
                // and gives a reason and description of null.
                reportError((exception as? ErrorException)?.error ?: NRError("configuration_error", exception?.message, exception))
                return@launch
            }
            // The settings are stored and reported before the enabled check, so the listener also
            // gets the configuration of a disabled chat.
            settings = loaded
            listener?.runMain { it.onConfiguration(loaded) }
            if (!loaded.enabled) {
                setState(StateEvent.Unavailable)
                return@launch
            }
            connect(account)
        }
    }

    private fun connect(account: MessengerAccount) {
        // The vault's context is set before the transport is built with DefaultVault.
        DefaultVault.context = appContext
        // The strategy's transport wins when it has one. Otherwise a new one is built from the
        // account's configuration.
        val transport = loadStrategy.messengerTransport ?: MessengerTransportSDK(account.configuration(), DefaultVault)
        // Both listeners are attached before connect(), so the client's first state and events
        // already reach this chat.
        client = transport.createMessagingClient().also {
            it.stateChangedListener = { state -> onClientState(state) }
            it.messageListener = { event -> onClientEvent(event) }
        }
        setState(StateEvent.Connecting)
        client.connect()
    }

    private fun onClientState(state: MessagingClient.State) {
        when (state) {
            is MessagingClient.State.Configured -> {
                // Autostart counts only when the settings enable it explicitly, since its default
                // is false. isResumed is always the opposite of newSession.
                setState(
                    StateEvent.Started,
                    StateEventData.Started(
                        isNewSession = state.newSession,
                        isAutoStartSession = settings?.isEnabled("ConversationAutostart", false, null) == true,
                        isResumed = !state.newSession
                    )
                )
                // This request has no callback, so onHistory delivers its statements through
                // messageArrived.
                produceChatData(ChatDataRequest(ChatDataRequest.RequestReason.InitialRequest))
            }
            is MessagingClient.State.Closed -> {
                // Sending stops while the session is down. Only a history request's
                // postRequestExec resumes the queue.
                messagesQueue.pause()
                setState(StateEvent.Ended)
            }
            is MessagingClient.State.Error -> {
                messagesQueue.pause()
                setState(StateEvent.Disconnected)
                reportError(NRError("connection_error", state.code.toString(), state.message))
            }
            else -> Unit
        }
    }

    private fun onClientEvent(event: MessagingClient.MessageEvent) {
        when (event) {
            is MessagingClient.MessageEvent.MessageInserted -> onMessage(event.message)
            is MessagingClient.MessageEvent.AgentTyping -> {
                // The typing indicator is shown only when settings exist. A missing flag defaults
                // to true.
                if (settings?.isEnabled("AgentTypingIndicator", true, null) == true) {
                    listener?.runMain { it.showTypingIndicator() }
                }
            }
            is MessagingClient.MessageEvent.HistoryFetched -> onHistory(event.messages, event.startOfConversation)
        }
    }

    private fun onMessage(message: Message) {
        if (message.direction == Message.Direction.Inbound) {
            // The service's echo of a message the user sent from here confirms it.
            val confirmed = messagesQueue.poll(-1, message.id)
            if (confirmed != null) {
                confirmed.closeMessage(1)
                listener?.runMain { it.messageStatusChanged(confirmed.message, 1) }
                return
            }
        } else {
            listener?.runMain { it.hideTypingIndicator() }
        }
        val statement = message.toStatement()
        listener?.runMain { it.messageArrived(statement) }
    }

    private fun onHistory(messages: List<Message>, startOfConversation: Boolean) {
        // Cancelling the job stops its timeout, so an answered request never also fails by
        // Timeout.
        historyJob?.cancel()
        fetchedChatStart = startOfConversation
        // fetchedChatStart is updated even when no request is pending. Unrequested history is
        // dropped without running any postRequestExec.
        val request = chatDataRequest ?: return
        chatDataRequest = null
        // The service sends the newest first; statements go oldest first.
        val statements = messages.reversed().map { it.toStatement() }
        val callback = request.callback
        if (callback != null) {
            // hasMore is the negation of startOfConversation. For example, [c, b, a] becomes [a,
            // b, c] and is reported with more history available unless the start was reached.
            listener?.runMain { callback(ChatDataResponse(statements, !startOfConversation)) }
        } else if (statements.isNotEmpty()) {
            listener?.runMain { it.messageArrived(statements) }
        }
        // This runs on the caller's thread, not through runMain. For requests made by
        // produceChatData it resumes the outgoing queue.
        request.postRequestExec?.invoke()
    }

    override fun post(statement: ChatStatement) {
        messagesQueue.addMessage(OutgoingMessage(statement))
    }

    /**
     * The queue's head is ready: it is sent while the session is started, and otherwise waits for [postRequestExecFor]
     * to resume the queue.
     */
    internal fun queuedOutgoingMessageReady(message: OutgoingMessage) {
        // An inactive chat leaves the message untouched in the queue.
        if (!isActive) return
        val account = account ?: return
        message.status = -1
        listener?.runMain { it.messageStatusChanged(message.message, 0) }
        // customAttributes are read at send time, so updateCustomAttributes affects every later
        // send.
        if (client.sendMessage(message.id, message.message.text, account.customAttributes)) {
            messagesQueue.countDown(-1)
        } else {
            message.failMessage(OutgoingMessage.SendFailure)
        }
    }

    private fun onMessageFailure(message: OutgoingMessage) {
        listener?.runMain { it.messageStatusChanged(message.message, -3) }
        reportError(NRError("message_failure", message.failure?.name, message.toString()))
    }

    internal fun pauseMessagesTransit() = messagesQueue.pause()

    /**
     * What runs once a history request was answered: the queued messages go on.
     */
    internal fun postRequestExecFor(): () -> Unit = { messagesQueue.resume() }

    internal fun historyLoad() {
        // The exception is caught in produceChatData and turned into a request failure with status
        // Error.
        if (!client.fetchNextPage()) throw IllegalStateException("The session is not connected")
    }

    internal fun onChatDataRequestFailure(status: ChatDataRequest.RequestStatus) {
        // Only the pending request can fail. After onHistory has answered it, a late failure does
        // nothing. The callback is never invoked on failure, while postRequestExec still runs.
        val request = chatDataRequest ?: return
        chatDataRequest = null
        request.postRequestExec?.invoke()
        reportError(NRError("history_error", status.name))
    }

    /**
     * A newer request replaces the pending one, and the cancelled job only logs its cancellation.
     */
    override fun produceChatData(request: ChatDataRequest) {
        historyJob?.cancel()
        chatDataRequest = request
        historyJob = scope.launch { request.produceChatData(this@MessengerChat) }
    }

    override fun end(forceClose: Boolean) {
        // Ending twice, or ending a chat that never started, does nothing.
        if (chatState == StateEvent.Ended || chatState == StateEvent.Idle) return
        historyJob?.cancel()
        startJob?.cancel()
        // While preparing there is no session to close, so the chat ends at once. A connected chat
        // goes to Ending, and the client's Closed state later sets Ended.
        if (chatState == StateEvent.Preparing) {
            setState(StateEvent.Ended)
        } else if (::client.isInitialized) {
            setState(StateEvent.Ending)
            client.disconnect()
        }
        // After forceClose the listener is dropped, so later client states and errors are reported
        // to no one.
        if (forceClose) {
            messagesQueue.destruct()
            listener = null
        }
    }

    override fun attachFile(fileData: ByteArray, fileName: String, uploadProgress: ((Float) -> Unit)?): Boolean {
        reportError(NRError("attachment_error", "Attachments are not enabled", fileName))
        return false
    }

    override fun detachFile(attachmentId: String): Boolean = false

    /**
     * start() does nothing if the chat is still preparing, connecting or started.
     */
    override fun clearConversationConnect() {
        settings = null
        start()
    }

    override fun clearConversation() {
        // Clearing needs the flag enabled explicitly, since its default is false.
        if (settings?.isEnabled("ClearConversation", false, null) != true) {
            reportError(NRError("clear_conversation_error", "Clearing the conversation is not enabled"))
            return
        }
        simulateClearConversation()
    }

    override fun simulateClearConversation() {
        // check throws IllegalStateException unless the state is Started.
        check(isActive) { "The conversation can only be cleared while it is started" }
        client.invalidateConversationCache()
        DefaultVault.remove(DefaultVault.keys.tokenKey)
        client.disconnect()
    }

    override fun updateCustomAttributes(customAttributes: Map<String, String>) {
        account?.customAttributes = customAttributes
    }

    override fun sendUserTypingEvent() {
        // The typing flag defaults to true, but missing settings still block the event.
        if (isActive && settings?.isEnabled("UserTypingIndicator", true, null) == true) client.indicateTyping()
    }

    override fun refreshAttachmentUrl(attachmentId: String) {
        reportError(NRError("attachment_error", "Attachments are not enabled", attachmentId))
    }

    override fun logoutFromAuthenticatedSession() {
        // end() runs without forceClose, so the queue and the listener are kept.
        DefaultVault.remove(DefaultVault.keys.authRefreshTokenKey)
        end()
    }

    companion object {
        private const val TAG = "MessengerChat"
    }
}

/**
 * An implementation of a lambda function that is meant to handle the outgoing messages queue,
 * forwarding each ready message to [MessengerChat.queuedOutgoingMessageReady].
 */
internal class MessengerChatMessagesQueueReference(private val chat: MessengerChat): (OutgoingMessage) -> Unit {
    override fun invoke(p1: OutgoingMessage) {
        chat.queuedOutgoingMessageReady(p1)
    }
}

/**
 * Extension responsible to prepare for history download and begin the history load, then waits for the request timeout and then handles request failed attempts.
 */
internal suspend fun ChatDataRequest.produceChatData(chat: MessengerChat) {
    Log.d("MessengerChat","loadChatData: requesting history load. [reason = $reason]" +
            "\n>>>>> Fetching history on chatState = ${chat.chatState}")

    // Latest-history requests stop the queue, make sure it resumes once the request ends, and
    // clear both fetchedChatStart and the client's conversation cache before loading.
    if (reason.isReasonToFetchLatest()) {
        chat.pauseMessagesTransit()
        if (postRequestExec == null) postRequestExec = chat.postRequestExecFor()
        chat.fetchedChatStart = false
        chat.client.invalidateConversationCache()
    }

    try {
        chat.historyLoad()
        // When onHistory answers first it cancels this job during the delay. The job then ends in
        // the CancellationException branch, without a failure.
        delay(chat.chatDataRequestTimeout)
        chat.onChatDataRequestFailure(ChatDataRequest.RequestStatus.Timeout)
    } catch (e: Exception) {
        when (e) {
            is CancellationException -> Log.i("MessengerChat","history job got canceled")
            else -> {
                e.printStackTrace()
                // This also covers historyLoad's IllegalStateException when the client cannot
                // fetch a page.
                chat.onChatDataRequestFailure(ChatDataRequest.RequestStatus.Error)
            }
        }
    }

}
