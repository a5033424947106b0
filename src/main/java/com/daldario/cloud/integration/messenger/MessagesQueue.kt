package com.daldario.cloud.integration.messenger

import android.util.Log
import com.daldario.cloud.integration.core.MessageStorageController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Queue for the pending messages.
 *
 * The parameter [messagesExpirationTime] is a timeout after which a message is considered as undelivered.
 */

@Deprecated("Will be removed in a future release")
class MessagesQueue(var messagesExpirationTime: Long = OutgoingMessage.ExpirationTime) :
    ConcurrentLinkedQueue<OutgoingMessage>(),
    MessageStorageController<OutgoingMessage> {
    private val queueTag = "MessagesQueue"
    private val queueScope = CoroutineScope(Job() + Dispatchers.IO)
    private var self: MessagesQueue? = this
    private val sync = Object()

    /**
     * Invoked when a message pending expire.
     */
    var onMessageReady: (OutgoingMessage) -> Unit = { Log.v("NN", "STUB onMessageReady") }

    /**
     * Invoked if a message is failed with an exception or failed by timeout.
     */
    var onMessageFailure: (OutgoingMessage) -> Unit = { Log.v("NN", "STUB onMessageFailure") }

    override fun remove(element: OutgoingMessage?): Boolean {
        return super.remove(element)
    }

    override fun contains(element: OutgoingMessage?): Boolean {
        return super.contains(element)
    }

    override fun getCount() = super.size

    @Synchronized
    private fun nextIdle(): OutgoingMessage? {
        // Heads with status -3 are discarded first. The head is then handed out only if its status
        // is 99.
        while (peek(-3) != null) poll()
        return peek(99)
    }

    private fun notifyNext() {
        nextIdle()?.also { message ->
            synchronized(sync) {
                Log.v(queueTag, "notifyNext: got ready message for handling. ${message.id}")
                onMessageReady.invoke(message)
            }
        }
    }

    fun peek(status: Int): OutgoingMessage? {
        // Gives null while paused because self is cleared, so poll and countDown do nothing until
        // resume.
        return self?.run {
            peek()?.let { message -> if (message.status == status) message else null }
        }
    }

    /**
     * Adds a new message to the queue.
     *
     * @param message the message to add
     */
    fun addMessage(message: OutgoingMessage) {
        synchronized(sync) {
            Log.d(queueTag, "addMessage: adding message to queue, ${message.id}")
            message.also {
                // Takes the current onMessageReady value now, so later reassignment does not reach
                // messages already queued. onFailure, by contrast, reads onMessageFailure each
                // time it fires.
                it.onCountDown = onMessageReady
                it.onFailure = { message ->
                    Log.i(queueTag, "onFailure: Message failed due to ${message.failure}: ${message.id}")
                    onMessageFailure.invoke(message)
                }
            }.also { add(it) }
            Log.v(queueTag, "in queue: ${joinToString { it.id }}")
            // onMessageReady runs while the sync lock is held. The lock is reentrant on the same
            // thread.
            notifyNext()
        }
    }

    /**
     * Removes the head of the queue if the message with a custom ID or whatever is the head.
     *
     * @param status the expected status of the head
     * @param id the custom ID or null if doesn't matter
     */
    fun poll(status: Int, id: String? = null): OutgoingMessage? {
        // Removes the head only when it has the given status and, if an id is given, that id. The
        // removed message's countdown is cancelled and the next ready message is notified.
        synchronized(sync) {
            synchronized(this) {
                peek(status)?.let { if (id == null || id == it.id) it else null }?.let { super.poll() }
            }?.apply {
                cancelCountDown()
                notifyNext()
            }?.let { return it }
        }
        return null
    }

    /**
     * Starts count-down on the head if it has a specified status.
     */
    fun countDown(status: Int): OutgoingMessage? {
        peek(status)?.apply { countDown(queueScope, messagesExpirationTime) }?.let { return it }
        return null
    }

    override fun pause() {
        Log.d(queueTag, "pause: canceling running jobs under queueScope")
        // Only child jobs are cancelled, so the scope can still run countdowns after resume.
        queueScope.coroutineContext.cancelChildren(CancellationException("paused"))
        self = null
    }

    override fun resume() {
        self = this
        Log.d(queueTag, "resume: if head pending starts countdown otherwise notifyNext")
        // A head with status -1 gets its countdown restarted. Otherwise the next ready message, if
        // any, is notified.
        countDown(-1) ?: notifyNext()
    }

    override fun destruct() {
        pause()
        onMessageFailure = {
            Log.i("NN", "STUB onMessageFailure")
        }
        onMessageReady = {
            Log.i("NN", "STUB onMessageReady")
        }
        // self stays null after pause, so peek-based calls return null afterwards.
        clear()
    }
}
