package com.daldario.cloud.integration.messenger

import android.util.Log
import com.daldario.cloud.core.model.ChatStatement
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Base class that holds information about messages that are sent along with any relevant metadata.
 *
 * It handles the sending, and the event where a message was read or queued.
 */
@Deprecated("Will be removed in a future release")
class OutgoingMessage (
    var message: ChatStatement,
    maxCount: Int = 0
    ) {

    private val outgoingTag = "OutgoingMessage"

    /**
     * A companion object that holds the reasons for message failure, and the expiration time.
     */
    companion object {
        /**
         * Markers kept in failure when a message is failed.
         */
        val Timeout = FailReason("Timeout")
        val SendFailure = FailReason("SendFailure")
        val MessageInvalid = FailReason("MessageInvalid")
        val Unknown = FailReason("Unknown")
        /**
         * Default time passed to countDown when none is given.
         */
        const val ExpirationTime = 20_000L
    }

    /**
     * Types of failures, made available through the [failure] declaration.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class FailReason(val name: String)

    /**
     * [FailReason] getter.
     */
    var failure: FailReason? = null
            get() = if (status == -3) field else null

    /**
     * Message status
     */
    var status = 99

    /**
     * Starts at maxCount and is read through countDown.
     */
    internal val countLeft = AtomicInteger(maxCount)

    internal val countDown: Int
        get() = countLeft.get()

    private var timerJob: Job? = null

    var onCountDown: ((msg: OutgoingMessage)->Unit)? = null
    var onFailure: ((outgoingMessage: OutgoingMessage)->Unit)? = null

    /**
     * Non-null until closeMessage runs. countDown checks it, so a closed message never starts a
     * new timer.
     */
    private var self: OutgoingMessage? = this

    val id
        get() = message.sId

    fun closeMessage(state: Int) {
            // Stops any running timer before the final status is set.
            cancelCountDown()
            status = state
            self = null //  Releases this object from memory. Ready for gc.
    }

    /**
     * Invoked when an Error message comes back while message is pending internally.
     * Empties the status so the validation routine will consume and remove this object from the pendingMessages
     * then notifies the lambda declared by surface if any.
     */
    fun failMessage(error: FailReason) {
        // Sets status to -3 first, because the failure getter returns a value only while status is
        // -3.
        closeMessage(-3)
        failure = error
        // The listener runs after status and failure are both set, so it can read failure.
        onFailure?.invoke(this)
    }

    fun countDown(scope: CoroutineScope, time: Long = ExpirationTime) {
        if (self == null) return
        // Any running timer is replaced, so each message has at most one timerJob.
        cancelCountDown()
        Log.i(outgoingTag, "countDown: starting new timerJob. countDown = $countDown")
        timerJob = scope.launch { countDownJob(time, this@OutgoingMessage) }
    }

    fun cancelCountDown() {
        timerJob?.cancel("Countdown timer canceled")
    }

    /**
     * String representation of the Message Class Object for debugging
     *
     */
    override fun toString(): String {
        return "[${outgoingTag}: [id: $id]]"
    }

}
